/* Replacement for the edtFTPj/PRO class SSLFTPException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;

/**
 * An FTPS error on the client's side.
 */
public class SSLFTPException extends FTPException {

    private static final long serialVersionUID = 1L;

    public SSLFTPException(String msg) {
        super(msg);
    }
}
