/* Replacement for the edtFTPj/PRO class DeleteDirectoryTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteDirectoryResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Deletes a remote directory, with its contents when recursive.
 */
public class DeleteDirectoryTask extends Task {

    private final DeleteDirectoryResult result;

    private final AsyncCallback.DeleteDirectory callback;

    public DeleteDirectoryTask(FTPTaskProcessor processor, DeleteDirectoryResult result, AsyncCallback.DeleteDirectory callback) {
        super(processor, TaskType.DELETE_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        if (result.isRecursive()) {
            client.rmdir(result.getRemoteDirectory(), true);
        } else {
            client.rmdir(result.getRemoteDirectory());
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDeleteDirectory(result);
        }
    }
}
