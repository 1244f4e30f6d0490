/* Replacement for the edtFTPj/PRO interface FTPProgressMonitorEx, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * A progress monitor that is also told when each transfer starts and ends.
 */
public interface FTPProgressMonitorEx extends FTPProgressMonitor {

    void transferStarted(TransferDirection direction, String remoteFile);

    void transferComplete(TransferDirection direction, String remoteFile);
}
