/* Replacement for the edtFTPj/PRO class FTPIntegrityCheckException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPException;

/**
 * Thrown when a transferred file's CRC or size differs from the original.
 */
public class FTPIntegrityCheckException extends FTPException {

    private static final long serialVersionUID = 1L;

    public FTPIntegrityCheckException(String msg) {
        super(msg);
    }
}
