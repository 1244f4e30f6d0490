/* Replacement for the edtFTPj/PRO class FTPTaskProcessor, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FTPTransferCancelledException;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the queued tasks on a set of daemon threads. Every task that is added completes its result,
 * whether it ran, failed, was cancelled or was still queued when the processor shut down.
 * User callbacks run on these threads and must not wait on another result.
 */
public class FTPTaskProcessor {

    private static Logger log = Logger.getLogger("FTPTaskProcessor");

    /** the processor whose task thread this is */
    private static final ThreadLocal<FTPTaskProcessor> TASK_THREAD = new ThreadLocal<FTPTaskProcessor>();

    /**
     * Bytes between the clients' progress reports (SSHFTPClient reads its monitor interval as bytes);
     * the result's notify period, in ms, then thins them out.
     */
    static final long MONITOR_INTERVAL_BYTES = 8192;

    /** how often an idle task thread checks for shutdown, in ms */
    private static final long POLL_PERIOD = 200;

    private final int threadCount;

    private final FTPConnectionPool pool;

    private final SecureConnectionContext context;

    private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();

    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();

    /** the threads of the current start; null when shut down */
    private volatile List<Thread> threads;

    private volatile FTPReply lastReply;

    private volatile AsyncCallback.Disconnect disconnectCallback;

    public FTPTaskProcessor(int threadCount, FTPConnectionPool pool, SecureConnectionContext context) {
        this.threadCount = Math.max(1, threadCount);
        this.pool = pool;
        this.context = context;
    }

    /**
     * Starts the task threads, unless they are running.
     */
    public synchronized void start() {
        if (threads != null) {
            return;
        }
        final List<Thread> started = new ArrayList<Thread>();
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    work(started);
                }
            }, "FTPTaskProcessor-" + i);
            thread.setDaemon(true);
            started.add(thread);
        }
        threads = started;
        for (Thread thread : started) {
            thread.start();
        }
    }

    public boolean isShutdown() {
        return threads == null;
    }

    /**
     * Stops the task threads once they finish their current task (at once if interrupt is true) and
     * completes, with an error, every task still queued.
     */
    public synchronized void shutdown(boolean interrupt) {
        List<Thread> stopping = threads;
        threads = null;
        if (stopping != null && interrupt) {
            for (Thread thread : stopping) {
                if (thread != Thread.currentThread()) {
                    thread.interrupt();
                }
            }
        }
        Task task;
        while ((task = queue.poll()) != null) {
            task.getResult().setThrowable(new FTPException("The file transfer client has been shut down"));
            finish(task);
        }
    }

    public SecureConnectionContext getApplicableContext() {
        return context;
    }

    FTPConnectionPool getPool() {
        return pool;
    }

    /**
     * @return the reply to the last FTP command of the last operation, null over SFTP
     */
    public FTPReply getLastReply() {
        return lastReply;
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public AsyncCallback.Disconnect getDisconnectCallback() {
        return disconnectCallback;
    }

    public void setDisconnectCallback(AsyncCallback.Disconnect disconnectCallback) {
        this.disconnectCallback = disconnectCallback;
    }

    /**
     * @return whether the calling thread is one of this processor's task threads
     */
    public boolean inTaskThread() {
        return TASK_THREAD.get() == this;
    }

    /**
     * Queues a task. When the processor is shut down, the task fails at once.
     */
    public void addTask(Task task) {
        if (isShutdown()) {
            task.getResult().setThrowable(new FTPException("The file transfer client is not connected"));
            finish(task);
            return;
        }
        queue.add(task);
    }

    private void work(List<Thread> generation) {
        TASK_THREAD.set(this);
        try {
            while (threads == generation) {
                Task task = queue.poll(POLL_PERIOD, TimeUnit.MILLISECONDS);
                if (task != null) {
                    runTask(task);
                }
            }
        } catch (InterruptedException ex) {
            log.debug("Task thread interrupted");
        }
    }

    /**
     * Runs a task on a pooled connection: applies the current settings to the client, executes the
     * task, records the outcome in its result, releases the connection and completes the result.
     */
    void runTask(Task task) {
        AsyncResult<?> result = task.getResult();
        FTPConnectionPool.PooledConnection conn = null;
        boolean monitored = task instanceof SingleTransferTask;
        try {
            if (task.needsConnection()) {
                conn = pool.acquire(task);
            }
            if (!task.start(conn)) {
                log.debug("Task discarded: " + task);
                result.setCancelled(true);
                return;
            }
            ProFTPClientInterface client = conn != null ? conn.getClient() : null;
            if (client != null) {
                prepare(conn);
                if (monitored) {
                    client.setProgressMonitor(null);
                    ((SingleTransferTask) task).setupProgressMonitoring(MONITOR_INTERVAL_BYTES);
                }
            }
            task.execute(client);
            if (task.getState().equals(TaskState.INTERRUPTED_STATE)) {
                result.setCancelled(true);
            } else {
                result.setSuccessful(true);
            }
        } catch (Throwable ex) {
            if (conn != null) {
                conn.setDirectory(null);
            }
            if (ex instanceof FTPTransferCancelledException || task.getState().equals(TaskState.INTERRUPTED_STATE)) {
                result.setCancelled(true);
            } else {
                fail(task, ex);
            }
        } finally {
            if (conn != null) {
                ProFTPClientInterface client = conn.getClient();
                if (monitored) {
                    client.setProgressMonitorEx(null);
                    client.setProgressMonitor(null);
                }
                pool.getStatistics().add(client.getUploadCount(), client.getDownloadCount(), client.getDeleteCount());
                client.resetUploadCount();
                client.resetDownloadCount();
                client.resetDeleteCount();
                if (client instanceof FTPClient) {
                    lastReply = ((FTPClient) client).getLastReply();
                }
                pool.release(conn);
            }
            if (!task.getState().equals(TaskState.DISCARDED_STATE)) {
                task.setState(result.getThrowable() != null ? TaskState.FAILED_STATE
                    : result.isCancelled() ? TaskState.INTERRUPTED_STATE : TaskState.COMPLETED_STATE);
            }
            finish(task);
        }
    }

    /**
     * Moves the connection to the current remote directory and applies the settings that may change
     * while connected.
     */
    private void prepare(FTPConnectionPool.PooledConnection conn) throws Exception {
        ProFTPClientInterface client = conn.getClient();
        String dir = context.getRemoteDirectory();
        if (dir != null && !dir.equals(conn.getDirectory())) {
            client.chdir(dir);
            conn.setDirectory(dir);
        }
        if (!context.getContentType().equals(client.getType())) {
            client.setType(context.getContentType());
        }
        client.setDetectTransferMode(context.getDetectContentType());
        client.setMaxTransferRate(context.getMaxTransferRate());
        if (client instanceof ProFTPClient) {
            ((ProFTPClient) client).setTransferIntegrityCheck(context.isTransferIntegrityCheck());
        }
    }

    private void fail(Task task, Throwable ex) {
        Throwable error = ex;
        if (ex instanceof ParseException) {
            error = new FTPException("Failed to parse the directory listing: " + ex.getMessage());
            error.initCause(ex);
        }
        log.debug(task + " failed: " + error);
        task.getResult().setThrowable(error);
        for (ErrorListener listener : errorListeners) {
            try {
                listener.onError(task.getResult(), error);
            } catch (RuntimeException le) {
                log.warn("Error listener failed: " + le);
            }
        }
    }

    /**
     * Fires the task's callbacks and completes its result.
     */
    private void finish(Task task) {
        try {
            task.fireCallback();
        } catch (RuntimeException ex) {
            log.warn("Callback of " + task + " failed: " + ex);
        }
        TaskCallback callback = task.getTaskCallback();
        if (callback != null) {
            callback.onComplete(task);
        }
        task.getResult().notifyComplete();
    }
}
