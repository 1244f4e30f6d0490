/* Replacement for the edtFTPj/PRO class SSLFTPValidator, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import java.util.Vector;

/**
 * Decides whether a server's certificate is accepted during the handshake.
 * Subclass it to take the decision yourself; this one follows the recommendation.
 */
public class SSLFTPValidator {

    /**
     * @param recommendedAccept true if the chain leads to a certificate in the root store
     * @param certificateChain the server's chain as {@link SSLFTPCertificate}s, its own first
     * @param remoteHostName the host name the client connected to
     * @return true to accept the server
     */
    public boolean validateServerCertificate(boolean recommendedAccept, Vector certificateChain,
                                             String remoteHostName)
        throws SSLFTPException {
        return recommendedAccept;
    }
}
