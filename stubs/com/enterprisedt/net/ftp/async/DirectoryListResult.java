/* Replacement for the edtFTPj/PRO class DirectoryListResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPFile;

/**
 * The result of a detailed listing: endAsync() returns the entries.
 */
public class DirectoryListResult extends AsyncResult<FTPFile[]> {

    private final String remoteDirectory;

    public DirectoryListResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }
}
