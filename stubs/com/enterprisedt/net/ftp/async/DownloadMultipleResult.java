/* Replacement for the edtFTPj/PRO class DownloadMultipleResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 * The result of downloading the files that match a wildcard or filter; a null remote directory means the current one.
 */
public class DownloadMultipleResult extends MultipleTransferResult {

    public DownloadMultipleResult(String localDirectory, String remoteDirectory, String wildcard, boolean recursive) {
        super(localDirectory, remoteDirectory, wildcard, recursive);
    }

    public DownloadMultipleResult(String localDirectory, String remoteDirectory, FileFilter filter, boolean recursive) {
        super(localDirectory, remoteDirectory, filter, recursive);
    }
}
