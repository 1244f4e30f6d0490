/* Replacement for the edtFTPj/PRO class DisconnectTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DisconnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Quits every pooled connection (politely, once idle, unless immediate), marks the client disconnected
 * and, unless threads are persistent, shuts the task processor down.
 */
public class DisconnectTask extends Task {

    private final DisconnectResult result;

    private final AsyncCallback.Disconnect callback;

    private final boolean persistentThreads;

    public DisconnectTask(FTPTaskProcessor processor, boolean persistentThreads, DisconnectResult result,
                          AsyncCallback.Disconnect callback) {
        super(processor, TaskType.DISCONNECT, result);
        this.result = result;
        this.callback = callback;
        this.persistentThreads = persistentThreads;
    }

    @Override
    protected boolean needsConnection() {
        return false;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        processor.getPool().closeAll(result.isImmediate());
        getContext().setConnected(false);
        getContext().setRemoteDirectory(null);
        if (!persistentThreads) {
            processor.shutdown(false);
        }
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onDisconnect(result);
        }
        AsyncCallback.Disconnect global = processor.getDisconnectCallback();
        if (global != null) {
            global.onDisconnect(result);
        }
    }
}
