/* Replacement for the edtFTPj/PRO class DownloadMultipleTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadMultipleResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Downloads the remote files that match a wildcard or filter, from the current or a given remote directory.
 */
public class DownloadMultipleTask extends Task {

    private final DownloadMultipleResult result;

    private final AsyncCallback.DownloadMultiple callback;

    public DownloadMultipleTask(FTPTaskProcessor processor, DownloadMultipleResult result, AsyncCallback.DownloadMultiple callback) {
        super(processor, TaskType.DOWNLOAD_MULTIPLE, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        String local = result.getLocalDirectory();
        String remote = result.getRemoteDirectory();
        if (remote == null && result.getWildcard() != null) {
            client.mget(local, result.getWildcard());
        } else if (remote == null) {
            client.mget(local, result.getFilter());
        } else if (result.getWildcard() != null) {
            client.mget(local, remote, result.getWildcard(), result.isRecursive());
        } else {
            client.mget(local, remote, result.getFilter(), result.isRecursive());
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDownloadMultiple(result);
        }
    }
}
