/* Replacement for the edtFTPj/PRO class ExistsDirectoryTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Asks whether a remote directory exists, by changing into it and back.
 */
public class ExistsDirectoryTask extends Task {

    private final ExistsResult result;

    private final AsyncCallback.Exists callback;

    public ExistsDirectoryTask(FTPTaskProcessor processor, ExistsResult result, AsyncCallback.Exists callback) {
        super(processor, TaskType.EXISTS_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        String cwd = client.pwd();
        try {
            client.chdir(result.getRemotePath());
        } catch (FTPException ex) {
            result.setExists(false);
            return;
        }
        client.chdir(cwd);
        result.setExists(true);
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onExists(result);
        }
    }
}
