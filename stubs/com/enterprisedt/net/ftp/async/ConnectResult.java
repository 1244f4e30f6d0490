/* Replacement for the edtFTPj/PRO class ConnectResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.async.internal.ConnectTask;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of connecting: the master result of connect, and the result of each connection's task.
 */
public class ConnectResult extends AsyncResult<Void> {

    private final List<ConnectTask> tasks = new ArrayList<ConnectTask>();

    /**
     * Adds one of the connect tasks this result is waiting for.
     */
    public void addTask(ConnectTask task) {
        tasks.add(task);
    }
}
