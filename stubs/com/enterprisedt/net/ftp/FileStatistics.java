/* Replacement for the edtFTPj/PRO class FileStatistics, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Counts the files uploaded, downloaded and deleted through a client's connections.
 */
public class FileStatistics {

    private int uploadCount;

    private int downloadCount;

    private int deleteCount;

    public synchronized int getUploadCount() {
        return uploadCount;
    }

    public synchronized int getDownloadCount() {
        return downloadCount;
    }

    public synchronized int getDeleteCount() {
        return deleteCount;
    }

    /**
     * Adds the counts of one operation.
     */
    public synchronized void add(int uploads, int downloads, int deletes) {
        uploadCount += uploads;
        downloadCount += downloads;
        deleteCount += deletes;
    }
}
