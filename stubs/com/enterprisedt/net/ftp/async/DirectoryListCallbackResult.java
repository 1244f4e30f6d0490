/* Replacement for the edtFTPj/PRO class DirectoryListCallbackResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of a listing that hands each entry to a callback.
 */
public class DirectoryListCallbackResult extends AsyncResult<Void> {

    private final String remoteDirectory;

    public DirectoryListCallbackResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }
}
