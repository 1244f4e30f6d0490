/* Replacement for the edtFTPj/PRO class FTPConnectionPool, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileStatistics;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connected clients of a SecureFileTransferClient. connect() opens the initial number of them
 * (at least 1); the maximum only sets how many task threads there are. A task holds a connection
 * while it runs, so while a transfer stream is open its connection is busy: with one connection, any
 * other operation waits until the stream is closed.
 */
public class FTPConnectionPool {

    private static Logger log = Logger.getLogger("FTPConnectionPool");

    /** how often a task waiting for a connection checks whether it was cancelled, in ms */
    private static final long CANCEL_CHECK_PERIOD = 100;

    private final int initialPoolSize;

    private final int maxPoolSize;

    private final List<PooledConnection> connections = new CopyOnWriteArrayList<PooledConnection>();

    private final LinkedBlockingQueue<PooledConnection> idle = new LinkedBlockingQueue<PooledConnection>();

    private final FileStatistics statistics = new FileStatistics();

    private volatile EventListener listener;

    public FTPConnectionPool(SecureConnectionContext context, int initialPoolSize, int maxPoolSize) {
        this.initialPoolSize = Math.max(1, initialPoolSize);
        this.maxPoolSize = Math.max(this.initialPoolSize, maxPoolSize);
    }

    public FTPConnectionPool(SecureConnectionContext context) {
        this(context, 1, 1);
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public FileStatistics getStatistics() {
        return statistics;
    }

    /**
     * Adds a connected client.
     *
     * @param directory its current remote directory
     */
    void add(ProFTPClientInterface client, String directory) {
        PooledConnection conn = new PooledConnection(client, directory);
        connections.add(conn);
        idle.add(conn);
    }

    /**
     * Waits for an idle connection.
     *
     * @return the connection, or null if the task was cancelled while it waited
     * @throws FTPException if there are no connections (disconnected)
     */
    PooledConnection acquire(Task task) throws FTPException, InterruptedException {
        while (true) {
            if (connections.isEmpty()) {
                throw new FTPException("The file transfer client is not connected");
            }
            PooledConnection conn = idle.poll(CANCEL_CHECK_PERIOD, TimeUnit.MILLISECONDS);
            if (conn != null) {
                return conn;
            }
            if (task.getState().equals(TaskState.DISCARDED_STATE)) {
                return null;
            }
        }
    }

    void release(PooledConnection conn) {
        if (connections.contains(conn)) {
            idle.add(conn);
        }
    }

    /**
     * Quits every client and empties the pool. Unless immediate, each client first finishes what it
     * is doing and then quits politely.
     */
    void closeAll(boolean immediate) {
        for (PooledConnection conn : new ArrayList<PooledConnection>(connections)) {
            try {
                while (!immediate && !idle.remove(conn)) {
                    Thread.sleep(CANCEL_CHECK_PERIOD);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                immediate = true;
            }
            connections.remove(conn);
            idle.remove(conn);
            try {
                if (immediate) {
                    conn.getClient().quitImmediately();
                } else {
                    conn.getClient().quit();
                }
            } catch (Exception ex) {
                log.warn("Failed to quit connection " + conn.getClient().getId() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Closes all connections; safe when there are none.
     */
    public void shutdown(boolean immediate) {
        closeAll(immediate);
    }

    /**
     * A pooled client and the remote directory it is in (null when not known).
     */
    public class PooledConnection {

        private final ProFTPClientInterface client;

        private volatile String directory;

        PooledConnection(ProFTPClientInterface client, String directory) {
            this.client = client;
            this.directory = directory;
        }

        public ProFTPClientInterface getClient() {
            return client;
        }

        /**
         * @return the pool's listener for transfer events
         */
        public EventListener getListener() {
            return listener;
        }

        String getDirectory() {
            return directory;
        }

        void setDirectory(String directory) {
            this.directory = directory;
        }
    }
}
