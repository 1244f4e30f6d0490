/* Replacement for the edtFTPj/PRO class RemoteFileResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of a transfer of one remote file.
 */
public abstract class RemoteFileResult<T> extends AsyncResult<T> {

    private volatile String remoteFileName;

    protected RemoteFileResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    /**
     * @return the remote file; after an upload, the name the server stored it under
     */
    public String getRemoteFileName() {
        return remoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    /**
     * @return least time between progress notifications, in ms
     */
    public long getMinTransferNotifyPeriod() {
        return getNotifyInterval();
    }
}
