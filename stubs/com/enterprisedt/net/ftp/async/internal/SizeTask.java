/* Replacement for the edtFTPj/PRO class SizeTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.SizeResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Gets the size of a remote file.
 */
public class SizeTask extends Task {

    private final SizeResult result;

    private final AsyncCallback.Size callback;

    public SizeTask(FTPTaskProcessor processor, SizeResult result, AsyncCallback.Size callback) {
        super(processor, TaskType.SIZE, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setSize(client.size(result.getRemoteFileName()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onSize(result);
        }
    }
}
