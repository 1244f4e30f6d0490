/* Replacement for the edtFTPj/PRO class UploadFileResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.WriteMode;

/**
 * The result of uploading a local file.
 */
public class UploadFileResult extends RemoteFileResult<Void> {

    private final String localFileName;

    private final WriteMode writeMode;

    public UploadFileResult(String localFileName, String remoteFileName, WriteMode writeMode) {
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
