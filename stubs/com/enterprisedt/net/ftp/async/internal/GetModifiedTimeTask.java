/* Replacement for the edtFTPj/PRO class GetModifiedTimeTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Gets the modified time of a remote file.
 */
public class GetModifiedTimeTask extends Task {

    private final ModifiedTimeResult result;

    private final AsyncCallback.GetModifiedTime callback;

    public GetModifiedTimeTask(FTPTaskProcessor processor, ModifiedTimeResult result, AsyncCallback.GetModifiedTime callback) {
        super(processor, TaskType.GET_MODIFIED_TIME, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setModifiedTime(client.modtime(result.getRemoteFileName()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onGetModifiedTime(result);
        }
    }
}
