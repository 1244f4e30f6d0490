/* Replacement for the edtFTPj/PRO class DeleteFileTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteFileResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Deletes a remote file.
 */
public class DeleteFileTask extends Task {

    private final DeleteFileResult result;

    private final AsyncCallback.DeleteFile callback;

    public DeleteFileTask(FTPTaskProcessor processor, DeleteFileResult result, AsyncCallback.DeleteFile callback) {
        super(processor, TaskType.DELETE_FILE, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.delete(result.getRemoteFileName());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDeleteFile(result);
        }
    }
}
