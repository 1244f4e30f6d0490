/* Replacement for the edtFTPj/PRO class UploadStreamTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Uploads what is written to the result's output stream, read from its pipe until the stream is closed.
 */
public class UploadStreamTask extends SingleTransferTask {

    private final UploadStreamResult transfer;

    private final AsyncCallback.UploadStream callback;

    public UploadStreamTask(FTPTaskProcessor processor, UploadStreamResult result, AsyncCallback.UploadStream callback) {
        super(processor, result, TaskType.UPLOAD_STREAM);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        boolean append = transfer.getWriteMode().equals(WriteMode.APPEND);
        transfer.setRemoteFileName(client.put(transfer.getSource(), transfer.getRemoteFileName(), append));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onUploadStream(transfer);
        }
    }
}
