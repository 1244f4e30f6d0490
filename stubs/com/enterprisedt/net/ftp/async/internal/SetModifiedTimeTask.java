/* Replacement for the edtFTPj/PRO class SetModifiedTimeTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Sets the modified time of a remote file.
 */
public class SetModifiedTimeTask extends Task {

    private final ModifiedTimeResult result;

    private final AsyncCallback.SetModifiedTime callback;

    public SetModifiedTimeTask(FTPTaskProcessor processor, ModifiedTimeResult result, AsyncCallback.SetModifiedTime callback) {
        super(processor, TaskType.SET_MODIFIED_TIME, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.setModTime(result.getRemoteFileName(), result.getModifiedTime());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onSetModifiedTime(result);
        }
    }
}
