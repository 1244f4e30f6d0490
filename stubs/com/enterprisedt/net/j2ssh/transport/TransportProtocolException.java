/* Replacement for the edtFTPj/PRO class TransportProtocolException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport;

import com.enterprisedt.net.j2ssh.SshException;

/**
 * An error of the SSH transport, such as a refused host key.
 */
public class TransportProtocolException extends SshException {

    private static final long serialVersionUID = 1L;

    public TransportProtocolException(String msg) {
        super(msg);
    }
}
