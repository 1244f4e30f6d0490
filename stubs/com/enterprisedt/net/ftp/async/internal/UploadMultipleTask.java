/* Replacement for the edtFTPj/PRO class UploadMultipleTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadMultipleResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Uploads the local files that match a wildcard or filter, to the current or a given remote directory.
 */
public class UploadMultipleTask extends Task {

    private final UploadMultipleResult result;

    private final AsyncCallback.UploadMultiple callback;

    public UploadMultipleTask(FTPTaskProcessor processor, UploadMultipleResult result, AsyncCallback.UploadMultiple callback) {
        super(processor, TaskType.UPLOAD_MULTIPLE, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        String local = result.getLocalDirectory();
        String remote = result.getRemoteDirectory();
        if (remote == null && result.getWildcard() != null) {
            client.mput(local, result.getWildcard());
        } else if (remote == null) {
            client.mput(local, result.getFilter());
        } else if (result.getWildcard() != null) {
            client.mput(local, remote, result.getWildcard(), result.isRecursive());
        } else {
            client.mput(local, remote, result.getFilter(), result.isRecursive());
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onUploadMultiple(result);
        }
    }
}
