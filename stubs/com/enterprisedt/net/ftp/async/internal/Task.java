/* Replacement for the edtFTPj/PRO class Task, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One operation queued on the task processor. A task thread gives it a pooled connection
 * (see {@link FTPTaskProcessor#runTask}), runs {@link #execute} on the connection's client, fills
 * in the result and completes it.
 */
public abstract class Task {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();

    protected final FTPTaskProcessor processor;

    private final TaskType taskType;

    private final AsyncResult<?> result;

    private volatile TaskState state = TaskState.PENDING_STATE;

    private volatile SecureConnectionContext context;

    private volatile TaskCallback taskCallback;

    /** the pooled connection the task runs on, set just before it starts running */
    volatile FTPConnectionPool.PooledConnection connection;

    protected Task(FTPTaskProcessor processor, TaskType taskType, AsyncResult<?> result) {
        this.processor = processor;
        this.taskType = taskType;
        this.result = result;
        this.context = processor.getApplicableContext();
    }

    public int getId() {
        return id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public AsyncResult<?> getResult() {
        return result;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public SecureConnectionContext getContext() {
        return context;
    }

    public void setContext(SecureConnectionContext context) {
        this.context = context;
    }

    public TaskCallback getTaskCallback() {
        return taskCallback;
    }

    public void setTaskCallback(TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    /**
     * Discards the task if it has not started yet.
     *
     * @return true if the task will not run
     */
    public synchronized boolean cancel() {
        if (state.equals(TaskState.PENDING_STATE)) {
            state = TaskState.DISCARDED_STATE;
            return true;
        }
        return false;
    }

    /**
     * Moves a pending task to RUNNING on the given connection (null for tasks that need none).
     *
     * @return false if the task was discarded
     */
    synchronized boolean start(FTPConnectionPool.PooledConnection conn) {
        if (state.equals(TaskState.DISCARDED_STATE)) {
            return false;
        }
        connection = conn;
        state = TaskState.RUNNING_STATE;
        return true;
    }

    /**
     * @return whether the task runs on a pooled connection; connect and disconnect do not
     */
    protected boolean needsConnection() {
        return true;
    }

    /**
     * Performs the operation and fills in the result.
     *
     * @param client the pooled connection's client, null if the task needs no connection
     */
    protected abstract void execute(ProFTPClientInterface client) throws Exception;

    /**
     * Fires the user's callback, if there is one.
     */
    protected abstract void fireCallback();

    /**
     * @return the directory argument for a listing: SecureFileTransferClient passes "" for the
     *         current directory, which SFTP calls "."
     */
    static String listingDirectory(ProFTPClientInterface client, String dir) {
        return client instanceof SSHFTPClient && (dir == null || dir.length() == 0) ? "." : dir;
    }

    /**
     * @return the client as an FTP client, for the operations SFTP does not have
     */
    static FTPClient ftpOnly(ProFTPClientInterface client, String operation) throws FTPException {
        if (client instanceof FTPClient) {
            return (FTPClient) client;
        }
        throw new FTPException(operation + " is not supported over SFTP");
    }

    @Override
    public String toString() {
        return taskType + " task (id=" + id + ", state=" + state + ")";
    }
}
