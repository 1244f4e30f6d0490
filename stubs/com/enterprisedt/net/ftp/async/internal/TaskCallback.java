/* Replacement for the edtFTPj/PRO interface TaskCallback, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

/**
 * Told when a task has finished, whatever the outcome.
 */
public interface TaskCallback {

    void onComplete(Task task);
}
