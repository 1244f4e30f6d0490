/* Replacement for the edtFTPj/PRO class CreateDirectoryResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of creating a directory.
 */
public class CreateDirectoryResult extends AsyncResult<Void> {

    private final String remoteDirectory;

    public CreateDirectoryResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }
}
