/* Replacement for the edtFTPj/PRO interface HostKeyVerification, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport;

import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

/**
 * Decides whether the key a server shows is accepted.
 */
public interface HostKeyVerification {

    /**
     * @param host host name, as "[host]:port" when the port is not 22
     * @param pk   the server's key
     * @return true to accept the server
     */
    boolean verifyHost(String host, SshPublicKey pk) throws TransportProtocolException;
}
