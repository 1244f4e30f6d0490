/* Replacement for the edtFTPj/PRO class DeleteFileResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of deleting a file.
 */
public class DeleteFileResult extends AsyncResult<Void> {

    private final String remoteFileName;

    public DeleteFileResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }
}
