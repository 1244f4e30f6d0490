/* Replacement for the edtFTPj/PRO class ExistsResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of asking whether a file or directory exists.
 */
public class ExistsResult extends AsyncResult<Void> {

    private final String remotePath;

    public ExistsResult(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    private volatile boolean exists;

    public boolean exists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
