/* Replacement for the edtFTPj/PRO class DeleteMultipleFilesTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteMultipleFilesResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Deletes the remote files that match a wildcard or filter, in the current or a given directory.
 */
public class DeleteMultipleFilesTask extends Task {

    private final DeleteMultipleFilesResult result;

    private final AsyncCallback.DeleteMultipleFiles callback;

    public DeleteMultipleFilesTask(FTPTaskProcessor processor, DeleteMultipleFilesResult result, AsyncCallback.DeleteMultipleFiles callback) {
        super(processor, TaskType.DELETE_MULTIPLE_FILES, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        String dir = result.getRemoteDirectory();
        if (dir == null && result.getWildcard() != null) {
            client.mdelete(result.getWildcard());
        } else if (dir == null) {
            client.mdelete(result.getFilter());
        } else if (result.getWildcard() != null) {
            client.mdelete(dir, result.getWildcard(), result.isRecursive());
        } else {
            client.mdelete(dir, result.getFilter(), result.isRecursive());
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDeleteMultipleFiles(result);
        }
    }
}
