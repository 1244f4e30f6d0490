/* Replacement for the edtFTPj/PRO class DeleteMultipleFilesResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 * The result of deleting the files that match a wildcard or filter; a null directory means the current one.
 */
public class DeleteMultipleFilesResult extends AsyncResult<Void> {

    private final String remoteDirectory;

    private final String wildcard;

    private final FileFilter filter;

    private final boolean recursive;

    public DeleteMultipleFilesResult(FileFilter filter) {
        this.remoteDirectory = null;
        this.wildcard = null;
        this.filter = filter;
        this.recursive = false;
    }

    public DeleteMultipleFilesResult(String wildcard) {
        this.remoteDirectory = null;
        this.wildcard = wildcard;
        this.filter = null;
        this.recursive = false;
    }

    public DeleteMultipleFilesResult(String remoteDirectory, String wildcard, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.wildcard = wildcard;
        this.filter = null;
        this.recursive = recursive;
    }

    public DeleteMultipleFilesResult(String remoteDirectory, FileFilter filter, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.wildcard = null;
        this.filter = filter;
        this.recursive = recursive;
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
