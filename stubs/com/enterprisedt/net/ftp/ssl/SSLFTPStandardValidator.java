/* Replacement for the edtFTPj/PRO class SSLFTPStandardValidator, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.util.debug.Logger;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * The default validator: accepts a server only if its chain leads to a trusted
 * root (the recommendation) and, unless switched off, its certificate names the
 * host (a DNS or IP subject alternative name, else the common name; "*." matches
 * one label).
 */
public class SSLFTPStandardValidator extends SSLFTPValidator {

    private static Logger logger = Logger.getLogger("SSLFTPStandardValidator");

    private final boolean checkName;

    /** the name to expect instead of the host's, or null */
    private final String expectedName;

    private SSLFTPCertificateStore certificateStore;

    /** Checks the chain and that the certificate names the host. */
    public SSLFTPStandardValidator() {
        this(true);
    }

    /**
     * @param checkName false to accept any name
     */
    public SSLFTPStandardValidator(boolean checkName) {
        this.checkName = checkName;
        this.expectedName = null;
    }

    /**
     * @param expectedName the name the certificate must carry, instead of the host's
     */
    public SSLFTPStandardValidator(String expectedName) {
        this.checkName = true;
        this.expectedName = expectedName;
    }

    public void setCertificateStore(SSLFTPCertificateStore store) throws FTPException {
        certificateStore = store;
    }

    public boolean validateServerCertificate(boolean recommendedAccept, Vector certificateChain,
                                             String remoteHostName)
        throws SSLFTPException {
        if (!recommendedAccept) {
            logger.warn("Server certificate is not trusted");
            return false;
        }
        if (!checkName) {
            return true;
        }
        String name = expectedName != null ? expectedName : remoteHostName;
        SSLFTPCertificate cert = (SSLFTPCertificate)certificateChain.firstElement();
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alt = cert.getCertificate().getSubjectAlternativeNames();
            for (List<?> entry : alt != null ? alt : new ArrayList<List<?>>()) {
                int type = (Integer)entry.get(0);
                if (type == 2 || type == 7) { // dNSName, iPAddress
                    names.add((String)entry.get(1));
                }
            }
        } catch (CertificateParsingException ex) {
            throw new SSLFTPException("Bad subject alternative names: " + ex.getMessage());
        }
        if (names.isEmpty() && cert.getSubjectName().getCommonName() != null) {
            names.add(cert.getSubjectName().getCommonName());
        }
        for (String n : names) {
            if (n.equalsIgnoreCase(name) || (n.startsWith("*.") && name.indexOf('.') > 0 &&
                name.substring(name.indexOf('.')).equalsIgnoreCase(n.substring(1)))) {
                return true;
            }
        }
        logger.warn("Server certificate names " + names + ", not '" + name + "'");
        return false;
    }
}
