/* Replacement for the edtFTPj/PRO class DirectoryNameListResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

/**
 * The result of a name listing: endAsync() returns the names, or the full listing lines for a long listing.
 */
public class DirectoryNameListResult extends AsyncResult<String[]> {

    private final String remoteDirectory;

    private final boolean longListing;

    public DirectoryNameListResult(String remoteDirectory, boolean longListing) {
        this.remoteDirectory = remoteDirectory;
        this.longListing = longListing;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public boolean isLongListing() {
        return longListing;
    }
}
