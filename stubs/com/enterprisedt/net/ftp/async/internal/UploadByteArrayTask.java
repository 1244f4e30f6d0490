/* Replacement for the edtFTPj/PRO class UploadByteArrayTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Uploads bytes to a remote file, appending on APPEND.
 */
public class UploadByteArrayTask extends SingleTransferTask {

    private final UploadByteArrayResult transfer;

    private final AsyncCallback.UploadByteArray callback;

    public UploadByteArrayTask(FTPTaskProcessor processor, UploadByteArrayResult result, AsyncCallback.UploadByteArray callback) {
        super(processor, result, TaskType.UPLOAD_BYTE_ARRAY);
        this.transfer = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        boolean append = transfer.getWriteMode().equals(WriteMode.APPEND);
        transfer.setRemoteFileName(client.put(transfer.getBytes(), transfer.getRemoteFileName(), append));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onUploadByteArray(transfer);
        }
    }
}
