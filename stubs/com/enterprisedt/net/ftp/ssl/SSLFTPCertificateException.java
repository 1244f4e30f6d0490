/* Replacement for the edtFTPj/PRO class SSLFTPCertificateException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.cert.X509Cert;

import java.util.Vector;

/**
 * A certificate could not be used, or the server's certificate was rejected.
 * In the latter case it carries the server's chain as {@link SSLFTPCertificate}s,
 * the server's own certificate first.
 */
public class SSLFTPCertificateException extends SSLFTPException {

    private static final long serialVersionUID = 1L;

    private final Vector certificates;

    public SSLFTPCertificateException(String msg) {
        this(msg, null);
    }

    /**
     * @param certificates the rejected chain, as SSLFTPCertificates or X509Certs
     *        (which are converted)
     */
    public SSLFTPCertificateException(String msg, Vector certificates) {
        super(msg);
        Vector certs = null;
        if (certificates != null) {
            certs = new Vector();
            for (Object c : certificates) {
                certs.add(c instanceof X509Cert ? new SSLFTPCertificate(((X509Cert)c).getCertificate()) : c);
            }
        }
        this.certificates = certs;
    }

    /**
     * @return the rejected chain as SSLFTPCertificates, or null
     */
    public Vector getCertificates() {
        return certificates;
    }
}
