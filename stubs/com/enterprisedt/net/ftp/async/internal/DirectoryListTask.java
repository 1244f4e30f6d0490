/* Replacement for the edtFTPj/PRO class DirectoryListTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryListResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Lists a directory in detail.
 */
public class DirectoryListTask extends Task {

    private final DirectoryListResult result;

    private final AsyncCallback.DirectoryList callback;

    public DirectoryListTask(FTPTaskProcessor processor, DirectoryListResult result, AsyncCallback.DirectoryList callback) {
        super(processor, TaskType.DIRECTORY_LIST, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setResult(client.dirDetails(listingDirectory(client, result.getRemoteDirectory())));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDirectoryList(result);
        }
    }
}
