/* Replacement for the edtFTPj/PRO class ExecuteCommandTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExecuteCommandResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Sends a raw FTP command; the result is the reply text. Not available over SFTP.
 */
public class ExecuteCommandTask extends Task {

    private final ExecuteCommandResult result;

    private final AsyncCallback.ExecuteCommand callback;

    public ExecuteCommandTask(FTPTaskProcessor processor, ExecuteCommandResult result, AsyncCallback.ExecuteCommand callback) {
        super(processor, TaskType.EXECUTE_COMMAND, result);
        this.result = result;
        this.callback = callback;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        result.setResult(ftpOnly(client, "Executing a command").quote(result.getCommand()));
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onExecuteCommand(result);
        }
    }
}
