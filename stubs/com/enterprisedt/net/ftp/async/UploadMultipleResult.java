/* Replacement for the edtFTPj/PRO class UploadMultipleResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 * The result of uploading the files that match a wildcard or filter; a null remote directory means the current one.
 */
public class UploadMultipleResult extends MultipleTransferResult {

    public UploadMultipleResult(String localDirectory, String remoteDirectory, String wildcard, boolean recursive) {
        super(localDirectory, remoteDirectory, wildcard, recursive);
    }

    public UploadMultipleResult(String localDirectory, String remoteDirectory, FileFilter filter, boolean recursive) {
        super(localDirectory, remoteDirectory, filter, recursive);
    }
}
