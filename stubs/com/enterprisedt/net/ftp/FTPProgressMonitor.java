/* Replacement for the edtFTPj/PRO interface FTPProgressMonitor, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Told how many bytes of the current transfer have gone so far.
 */
public interface FTPProgressMonitor {

    /**
     * @param count bytes transferred so far in the current transfer
     */
    void bytesTransferred(long count);
}
