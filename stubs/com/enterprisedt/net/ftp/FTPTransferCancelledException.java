/* Replacement for the edtFTPj/PRO class FTPTransferCancelledException, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Thrown when a transfer ends because cancelTransfer() was called.
 */
public class FTPTransferCancelledException extends FTPException {

    private static final long serialVersionUID = 1L;

    public FTPTransferCancelledException() {
        super("Transfer was cancelled");
    }
}
