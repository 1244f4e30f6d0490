/* Replacement for the edtFTPj/PRO class TaskState, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

/**
 * Where a task is in its life: PENDING until a task thread starts it with a connection, then RUNNING,
 * and at the end COMPLETED or FAILED. A pending task that is cancelled is DISCARDED (it never runs);
 * a running one is INTERRUPTED.
 */
public enum TaskState {

    PENDING_STATE("pending"),

    RUNNING_STATE("running"),

    INTERRUPTED_STATE("interrupted"),

    DISCARDED_STATE("discarded"),

    COMPLETED_STATE("completed"),

    FAILED_STATE("failed");

    private final String state;

    TaskState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return state;
    }
}
