/* Replacement for the edtFTPj/PRO class ChangeDirectoryTask, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Changes the remote directory ("..": the parent) on the task's connection and records the new absolute
 * directory in the result and the context; the other pooled connections follow before their next task.
 */
public class ChangeDirectoryTask extends Task {

    private final ChangeDirectoryResult result;

    private final AsyncCallback.ChangeDirectory callback;

    /** whether a task thread (a callback) asked for the change; the context is updated here either way */
    private final boolean inTaskThread;

    public ChangeDirectoryTask(FTPTaskProcessor processor, ChangeDirectoryResult result, AsyncCallback.ChangeDirectory callback,
                               boolean inTaskThread) {
        super(processor, TaskType.CHANGE_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
        this.inTaskThread = inTaskThread;
    }

    @Override
    protected void execute(ProFTPClientInterface client) throws Exception {
        if (result.getDirectory().equals("..")) {
            client.cdup();
        } else {
            client.chdir(result.getDirectory());
        }
        String dir = client.pwd();
        connection.setDirectory(dir);
        getContext().setRemoteDirectory(dir);
        result.setRemoteDirectory(dir);
    }

    @Override
    protected void fireCallback() {
        if (callback != null) {
            callback.onChangeDirectory(result);
        }
    }
}
