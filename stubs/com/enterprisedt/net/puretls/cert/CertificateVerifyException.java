/* Replacement for the PureTLS class CertificateVerifyException used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls.cert;

import java.util.Vector;

/**
 * The peer's certificate chain was rejected. Carries the chain as
 * {@link X509Cert}s, the peer's own certificate first.
 */
public class CertificateVerifyException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Vector certificates;

    public CertificateVerifyException(String msg, Vector certificates) {
        super(msg);
        this.certificates = certificates;
    }

    /**
     * @return the rejected chain
     */
    public Vector getCertificates() {
        return certificates;
    }
}
