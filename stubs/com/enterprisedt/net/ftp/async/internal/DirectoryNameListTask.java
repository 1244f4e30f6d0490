/* Replacement for the edtFTPj/PRO class DirectoryNameListTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryNameListResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Lists the names in a directory, or the full listing lines for a long listing.
 */
public class DirectoryNameListTask extends Task {

    private final DirectoryNameListResult result;

    private final AsyncCallback.DirectoryNameList callback;

    public DirectoryNameListTask(FTPTaskProcessor processor, DirectoryNameListResult result, AsyncCallback.DirectoryNameList callback) {
        super(processor, TaskType.DIRECTORY_NAME_LIST, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setResult(client.dir(listingDirectory(client, result.getRemoteDirectory()), result.isLongListing()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDirectoryNameList(result);
        }
    }
}
