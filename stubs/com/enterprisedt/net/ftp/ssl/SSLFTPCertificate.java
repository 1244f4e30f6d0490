/* Replacement for the edtFTPj/PRO class SSLFTPCertificate, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.cert.WrappedObject;
import com.enterprisedt.net.puretls.cert.X509Cert;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.509 certificate: one of a server's chain, or a trusted root in an
 * {@link SSLFTPCertificateStore}.
 */
public class SSLFTPCertificate {

    /**
     * A distinguished name, such as a certificate's subject.
     */
    public static class DistinguishedName {

        private final String name;

        DistinguishedName(String name) {
            this.name = name;
        }

        /**
         * @return the value of the first attribute of this type, or null
         */
        private String get(String type) {
            try {
                for (Rdn rdn : new LdapName(name).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase(type)) {
                        return rdn.getValue().toString();
                    }
                }
            } catch (InvalidNameException ex) {
                // no such attribute then
            }
            return null;
        }

        /** @return the CN, or null */
        public String getCommonName() {
            return get("CN");
        }

        /** @return the O, or null */
        public String getOrganisationName() {
            return get("O");
        }

        public String toString() {
            return name;
        }
    }

    private final X509Certificate certificate;

    public SSLFTPCertificate(X509Cert cert) throws SSLFTPCertificateException {
        this(cert.getCertificate());
    }

    /**
     * @param cert an X.509 certificate
     */
    public SSLFTPCertificate(Certificate cert) {
        this.certificate = (X509Certificate)cert;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the DER encoding
     */
    public byte[] getCertDER() {
        return new X509Cert(certificate).getDER();
    }

    /**
     * @return the certificate as the SSL layer takes it for a trusted root
     */
    public X509Cert getRootCertificate() {
        return new X509Cert(certificate);
    }

    public DistinguishedName getSubjectName() {
        return new DistinguishedName(certificate.getSubjectX500Principal().getName());
    }

    /**
     * Writes the certificate as a PEM block.
     */
    public void writePEM(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "US-ASCII");
        WrappedObject.writeHeader("CERTIFICATE", writer);
        WrappedObject.writeObject(getCertDER(), "CERTIFICATE", writer);
        writer.flush();
    }

    /**
     * @param full false for the subject only; true for subject, issuer and
     *        validity, one a line
     */
    public String toString(boolean full) {
        String subject = "Subject: " + certificate.getSubjectX500Principal().getName();
        if (!full) {
            return subject;
        }
        return subject + "\nIssuer: " + certificate.getIssuerX500Principal().getName() +
            "\nValid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter();
    }

    public String toString() {
        return toString(false);
    }

    public boolean equals(Object o) {
        return o instanceof SSLFTPCertificate &&
            Arrays.equals(getCertDER(), ((SSLFTPCertificate)o).getCertDER());
    }

    public int hashCode() {
        return Arrays.hashCode(getCertDER());
    }
}
