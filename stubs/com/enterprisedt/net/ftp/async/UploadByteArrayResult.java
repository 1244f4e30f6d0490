/* Replacement for the edtFTPj/PRO class UploadByteArrayResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.WriteMode;

/**
 * The result of uploading bytes to a remote file.
 */
public class UploadByteArrayResult extends RemoteFileResult<Void> {

    private final byte[] bytes;

    private final WriteMode writeMode;

    public UploadByteArrayResult(byte[] bytes, String remoteFileName, WriteMode writeMode) {
        super(remoteFileName);
        this.bytes = bytes;
        this.writeMode = writeMode;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }
}
