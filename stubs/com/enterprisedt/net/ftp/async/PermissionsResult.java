/* Replacement for the edtFTPj/PRO class PermissionsResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of setting a file's permissions (SFTP).
 */
public class PermissionsResult extends AsyncResult<Void> {

    private final String remotePath;

    public PermissionsResult(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    private volatile int permissions;

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }
}
