/* Replacement for the edtFTPj/PRO class UploadFileTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadFileResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Uploads a local file, appending on APPEND and continuing an interrupted upload on RESUME.
 */
public class UploadFileTask extends SingleTransferTask {

    private final UploadFileResult transfer;

    private final AsyncCallback.UploadFile callback;

    public UploadFileTask(FTPTaskProcessor processor, UploadFileResult result, AsyncCallback.UploadFile callback) {
        super(processor, result, TaskType.UPLOAD_FILE);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        if (transfer.getWriteMode().equals(WriteMode.RESUME)) {
            client.resume();
        }
        boolean append = transfer.getWriteMode().equals(WriteMode.APPEND);
        transfer.setRemoteFileName(client.put(transfer.getLocalFileName(), transfer.getRemoteFileName(), append));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onUploadFile(transfer);
        }
    }
}
