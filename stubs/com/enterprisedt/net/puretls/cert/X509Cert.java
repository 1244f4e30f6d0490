/* Replacement for the PureTLS class X509Cert used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, held as a java.security.cert.X509Certificate.
 */
public class X509Cert {

    private final X509Certificate certificate;

    /**
     * @param der the DER encoding of the certificate
     * @throws CertificateDecodeException the bytes are not a certificate
     */
    public X509Cert(byte[] der) throws CertificateDecodeException {
        try {
            certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | ClassCastException ex) {
            throw new CertificateDecodeException(ex.getMessage());
        }
    }

    public X509Cert(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the JDK certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the DER encoding
     */
    public byte[] getDER() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
