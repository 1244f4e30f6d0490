/* Replacement for the edtFTPj/PRO class SshException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh;

import java.io.IOException;

/**
 * An error of the SSH connection.
 */
public class SshException extends IOException {

    private static final long serialVersionUID = 1L;

    public SshException(String msg) {
        super(msg);
    }

    public SshException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
