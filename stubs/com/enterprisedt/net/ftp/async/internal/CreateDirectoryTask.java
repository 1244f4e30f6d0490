/* Replacement for the edtFTPj/PRO class CreateDirectoryTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.CreateDirectoryResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Creates a remote directory.
 */
public class CreateDirectoryTask extends Task {

    private final CreateDirectoryResult result;

    private final AsyncCallback.CreateDirectory callback;

    public CreateDirectoryTask(FTPTaskProcessor processor, CreateDirectoryResult result, AsyncCallback.CreateDirectory callback) {
        super(processor, TaskType.CREATE_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.mkdir(result.getRemoteDirectory());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onCreateDirectory(result);
        }
    }
}
