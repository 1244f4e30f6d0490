/* Replacement for the edtFTPj/PRO class InvalidSshKeyException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.io.IOException;

/**
 * A public key that cannot be read.
 */
public class InvalidSshKeyException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidSshKeyException(String msg) {
        super(msg);
    }
}
