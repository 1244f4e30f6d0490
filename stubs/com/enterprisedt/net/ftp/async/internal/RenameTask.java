/* Replacement for the edtFTPj/PRO class RenameTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.RenameResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Renames a remote file.
 */
public class RenameTask extends Task {

    private final RenameResult result;

    private final AsyncCallback.Rename callback;

    public RenameTask(FTPTaskProcessor processor, RenameResult result, AsyncCallback.Rename callback) {
        super(processor, TaskType.RENAME, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.rename(result.getFrom(), result.getTo());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onRename(result);
        }
    }
}
