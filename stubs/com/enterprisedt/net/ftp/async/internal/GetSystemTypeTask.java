/* Replacement for the edtFTPj/PRO class GetSystemTypeTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.GetSystemTypeResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Asks the FTP server for its system type (SYST). Not available over SFTP.
 */
public class GetSystemTypeTask extends Task {

    private final GetSystemTypeResult result;

    private final AsyncCallback.GetSystemType callback;

    public GetSystemTypeTask(FTPTaskProcessor processor, GetSystemTypeResult result, AsyncCallback.GetSystemType callback) {
        super(processor, TaskType.GET_SYSTEM_TYPE, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setResult(ftpOnly(client, "Getting the system type").quote("SYST"));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onGetSystemType(result);
        }
    }
}
