/* Replacement for the edtFTPj/PRO class SSHFTPException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;

/**
 * An error of the SFTP client's own settings.
 */
public class SSHFTPException extends FTPException {

    private static final long serialVersionUID = 1L;

    public SSHFTPException(String msg) {
        super(msg);
    }
}
