/* Replacement for the edtFTPj/PRO class SetPermissionsTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.PermissionsResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

/**
 * Sets the permissions of a remote file (SFTP only).
 */
public class SetPermissionsTask extends Task {

    private final PermissionsResult result;

    private final AsyncCallback.SetPermissions callback;

    public SetPermissionsTask(FTPTaskProcessor processor, PermissionsResult result, AsyncCallback.SetPermissions callback) {
        super(processor, TaskType.SET_PERMISSIONS, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        ((SSHFTPClient) client).changeMode(result.getPermissions(), result.getRemotePath());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onSetPermissions(result);
        }
    }
}
