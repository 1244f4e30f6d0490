/* Replacement for the edtFTPj/PRO interface DirectoryListCallback, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Receives the entries of a directory listing one at a time.
 */
public interface DirectoryListCallback {

    /**
     * Called for each entry of the listing.
     *
     * @param file the entry
     */
    void listDirectoryEntry(FTPFile file);
}
