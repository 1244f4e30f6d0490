/* Replacement for the edtFTPj/PRO interface FileTransferProgress, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh;

/**
 * Follows the progress of one SFTP transfer.
 */
public interface FileTransferProgress {

    void started(long bytesTotal, String remoteFile);

    boolean isCancelled();

    void progressed(long bytesSoFar);

    void completed();

    /** Prepares for another transfer after a cancel. */
    void unCancel();
}
