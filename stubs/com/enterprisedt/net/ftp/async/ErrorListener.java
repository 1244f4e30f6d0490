/* Replacement for the edtFTPj/PRO interface ErrorListener, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * Told when an asynchronous operation fails. Called on a task thread.
 */
public interface ErrorListener {

    void onError(AsyncResult<?> result, Throwable error);
}
