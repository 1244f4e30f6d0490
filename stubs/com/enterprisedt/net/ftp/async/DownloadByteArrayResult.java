/* Replacement for the edtFTPj/PRO class DownloadByteArrayResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of downloading a file into memory: endAsync() returns its bytes.
 */
public class DownloadByteArrayResult extends RemoteFileResult<byte[]> {

    public DownloadByteArrayResult(String remoteFileName) {
        super(remoteFileName);
    }
}
