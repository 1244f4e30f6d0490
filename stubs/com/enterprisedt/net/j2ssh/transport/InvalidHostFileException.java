/* Replacement for the edtFTPj/PRO class InvalidHostFileException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport;

/**
 * A known hosts file or entry that cannot be read or used.
 */
public class InvalidHostFileException extends TransportProtocolException {

    private static final long serialVersionUID = 1L;

    public InvalidHostFileException(String msg) {
        super(msg);
    }
}
