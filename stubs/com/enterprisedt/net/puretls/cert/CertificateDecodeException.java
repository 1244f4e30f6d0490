/* Replacement for the PureTLS class CertificateDecodeException used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls.cert;

/**
 * Bytes that are not a DER-encoded X.509 certificate.
 */
public class CertificateDecodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateDecodeException(String msg) {
        super(msg);
    }
}
