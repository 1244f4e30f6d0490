/* Replacement for the edtFTPj/PRO class DirectoryListCallbackTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryListCallbackResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Lists a directory in detail, handing each entry to a callback (on the task thread, while the connection is held).
 */
public class DirectoryListCallbackTask extends Task {

    private final DirectoryListCallbackResult result;

    private final AsyncCallback.DirectoryListCallback callback;

    private final DirectoryListCallback lister;

    public DirectoryListCallbackTask(FTPTaskProcessor processor, DirectoryListCallback lister, DirectoryListCallbackResult result,
                                     AsyncCallback.DirectoryListCallback callback) {
        super(processor, TaskType.DIRECTORY_LIST_CALLBACK, result);
        this.result = result;
        this.callback = callback;
        this.lister = lister;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.dirDetails(listingDirectory(client, result.getRemoteDirectory()), lister);
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDirectoryListCallback(result);
        }
    }
}
