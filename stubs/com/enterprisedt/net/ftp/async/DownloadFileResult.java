/* Replacement for the edtFTPj/PRO class DownloadFileResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.WriteMode;

/**
 * The result of downloading a remote file to a local one.
 */
public class DownloadFileResult extends RemoteFileResult<Void> {

    private final String localFileName;

    private final WriteMode writeMode;

    public DownloadFileResult(String localFileName, String remoteFileName, WriteMode writeMode) {
        super(remoteFileName);
        this.localFileName = localFileName;
        this.writeMode = writeMode;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }
}
