/* Replacement for the edtFTPj/PRO class AsyncResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.AsyncFileTransferClient;
import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;

/**
 * The outcome of an asynchronous operation. The task processor fills it in and then calls
 * notifyComplete(), whatever happened (done, failed or cancelled); endAsync() waits for that.
 * The operation failed when getThrowable() is not null.
 *
 * @param <T> what endAsync() returns
 */
public abstract class AsyncResult<T> {

    private final CountDownLatch completed = new CountDownLatch(1);

    private volatile T result;

    private volatile Throwable throwable;

    private volatile boolean successful;

    private volatile boolean cancelled;

    private Object tag;

    private AsyncFileTransferClient client;

    /** least time between progress notifications, in ms */
    private long notifyInterval;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public AsyncFileTransferClient getClient() {
        return client;
    }

    public void setClient(AsyncFileTransferClient client) {
        this.client = client;
    }

    public long getNotifyInterval() {
        return notifyInterval;
    }

    /**
     * @param notifyInterval least time between progress notifications, in ms
     */
    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCompleted() {
        return completed.getCount() == 0;
    }

    /**
     * Marks the operation as finished and wakes everyone waiting in endAsync().
     */
    public void notifyComplete() {
        completed.countDown();
    }

    /**
     * Waits until the operation has finished.
     */
    protected void awaitCompletion() throws IOException {
        try {
            completed.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the operation to finish");
        }
    }

    /**
     * For the transfer streams: waits until the operation has finished, then throws its error as an
     * IOException, or an IOException saying it was cancelled.
     */
    protected void checkStreamOutcome(String operation) throws IOException {
        awaitCompletion();
        Throwable t = throwable;
        if (t instanceof IOException) {
            throw (IOException) t;
        }
        if (t != null) {
            throw new IOException(t.getMessage(), t);
        }
        if (cancelled) {
            throw new IOException(operation + " was cancelled");
        }
    }

    /**
     * Waits until the operation has finished, then returns its value or throws its error: an
     * FTPException or IOException as it is, anything else wrapped in an FTPException. A cancelled
     * operation returns normally; check isCancelled().
     */
    public T endAsync() throws FTPException, IOException {
        awaitCompletion();
        Throwable t = throwable;
        if (t instanceof FTPException) {
            throw (FTPException) t;
        }
        if (t instanceof IOException) {
            throw (IOException) t;
        }
        if (t != null) {
            FTPException ex = new FTPException(t.getMessage() != null ? t.getMessage() : t.toString());
            ex.initCause(t);
            throw ex;
        }
        return result;
    }
}
