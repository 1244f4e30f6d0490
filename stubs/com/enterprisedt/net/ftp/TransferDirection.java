/* Replacement for the edtFTPj/PRO class TransferDirection, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Direction of a transfer, as reported to an {@link FTPProgressMonitorEx}.
 */
public enum TransferDirection {
    UPLOAD,
    DOWNLOAD
}
