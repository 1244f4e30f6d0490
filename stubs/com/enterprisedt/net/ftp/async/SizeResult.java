/* Replacement for the edtFTPj/PRO class SizeResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of asking for a file's size.
 */
public class SizeResult extends AsyncResult<Void> {

    private final String remoteFileName;

    public SizeResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    private volatile long size;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
