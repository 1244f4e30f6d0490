/* Replacement for the PureTLS interface SSLPeerCertVerifier used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import java.util.Vector;

/**
 * Has the last word on the peer's certificate chain during the handshake.
 */
public interface SSLPeerCertVerifier {

    /**
     * @param certChain the peer's chain as {@link com.enterprisedt.net.puretls.cert.X509Cert}s,
     *                  the peer's own certificate first
     * @param recommendedAccept true if the chain leads to a trusted root
     * @return true to go on with the handshake
     */
    boolean acceptPeerCertificate(Vector certChain, boolean recommendedAccept);
}
