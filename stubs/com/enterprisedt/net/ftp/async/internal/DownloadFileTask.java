/* Replacement for the edtFTPj/PRO class DownloadFileTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.File;

/**
 * Downloads a remote file to a local file, continuing from the local file's end on RESUME.
 */
public class DownloadFileTask extends SingleTransferTask {

    private final DownloadFileResult transfer;

    private final AsyncCallback.DownloadFile callback;

    public DownloadFileTask(FTPTaskProcessor processor, DownloadFileResult result, AsyncCallback.DownloadFile callback) {
        super(processor, result, TaskType.DOWNLOAD_FILE);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        if (transfer.getWriteMode().equals(WriteMode.RESUME)) {
            client.resumeNextDownload(new File(transfer.getLocalFileName()).length());
        }
        client.get(transfer.getLocalFileName(), transfer.getRemoteFileName());
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDownloadFile(transfer);
        }
    }
}
