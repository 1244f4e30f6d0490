/* Replacement for the edtFTPj/PRO class DownloadByteArrayTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadByteArrayResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Downloads a remote file into memory.
 */
public class DownloadByteArrayTask extends SingleTransferTask {

    private final DownloadByteArrayResult transfer;

    private final AsyncCallback.DownloadByteArray callback;

    public DownloadByteArrayTask(FTPTaskProcessor processor, DownloadByteArrayResult result, AsyncCallback.DownloadByteArray callback) {
        super(processor, result, TaskType.DOWNLOAD_BYTE_ARRAY);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        transfer.setResult(client.get(transfer.getRemoteFileName()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDownloadByteArray(transfer);
        }
    }
}
