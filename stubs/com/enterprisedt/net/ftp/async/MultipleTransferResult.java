/* Part of the replacement for edtFTPj/PRO's async results, which no registry serves: what UploadMultipleResult and DownloadMultipleResult hold. */
package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 * The result of transferring the files that match a wildcard or filter; a null remote directory means the current one.
 */
public abstract class MultipleTransferResult extends AsyncResult<Void> {

    private final String localDirectory;

    private final String remoteDirectory;

    private final String wildcard;

    private final FileFilter filter;

    private final boolean recursive;

    MultipleTransferResult(String localDirectory, String remoteDirectory, String wildcard, boolean recursive) {
        this.localDirectory = localDirectory;
        this.remoteDirectory = remoteDirectory;
        this.wildcard = wildcard;
        this.filter = null;
        this.recursive = recursive;
    }

    MultipleTransferResult(String localDirectory, String remoteDirectory, FileFilter filter, boolean recursive) {
        this.localDirectory = localDirectory;
        this.remoteDirectory = remoteDirectory;
        this.wildcard = null;
        this.filter = filter;
        this.recursive = recursive;
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public String getWildcard() {
        return wildcard;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
