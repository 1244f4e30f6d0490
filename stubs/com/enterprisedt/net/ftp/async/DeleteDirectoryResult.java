/* Replacement for the edtFTPj/PRO class DeleteDirectoryResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of deleting a directory, with its contents when recursive.
 */
public class DeleteDirectoryResult extends AsyncResult<Void> {

    private final String remoteDirectory;

    private final boolean recursive;

    public DeleteDirectoryResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
        this.recursive = false;
    }

    public DeleteDirectoryResult(String remoteDirectory, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.recursive = recursive;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
