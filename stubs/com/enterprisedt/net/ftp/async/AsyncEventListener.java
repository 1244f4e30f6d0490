/* Replacement for the edtFTPj/PRO interface AsyncEventListener, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * Follows the progress of a single file transfer. Called on a task thread.
 */
public interface AsyncEventListener {

    void onTransferStarted(RemoteFileResult<?> result);

    void onTransferCompleted(RemoteFileResult<?> result);

    void onTransferredBytes(RemoteFileResult<?> result, long count);
}
