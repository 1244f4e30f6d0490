/* Replacement for the edtFTPj/PRO class ExistsTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Asks whether a remote file exists.
 */
public class ExistsTask extends Task {

    private final ExistsResult result;

    private final AsyncCallback.Exists callback;

    public ExistsTask(FTPTaskProcessor processor, ExistsResult result, AsyncCallback.Exists callback) {
        super(processor, TaskType.EXISTS, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setExists(client.exists(result.getRemotePath()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onExists(result);
        }
    }
}
