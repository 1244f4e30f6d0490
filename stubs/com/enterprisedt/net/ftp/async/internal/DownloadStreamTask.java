/* Replacement for the edtFTPj/PRO class DownloadStreamTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Downloads a remote file into the pipe that the result's input stream reads.
 */
public class DownloadStreamTask extends SingleTransferTask {

    private final DownloadStreamResult transfer;

    private final AsyncCallback.DownloadStream callback;

    public DownloadStreamTask(FTPTaskProcessor processor, DownloadStreamResult result, AsyncCallback.DownloadStream callback) {
        super(processor, result, TaskType.DOWNLOAD_STREAM);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        client.get(transfer.getDestination(), transfer.getRemoteFileName());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDownloadStream(transfer);
        }
    }
}
