/* Replacement for the edtFTPj/PRO class ChangeDirectoryResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of changing directory ("..", the parent); getRemoteDirectory() is then the new absolute directory.
 */
public class ChangeDirectoryResult extends AsyncResult<Void> {

    private final String directory;

    public ChangeDirectoryResult(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    private volatile String remoteDirectory;

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }
}
