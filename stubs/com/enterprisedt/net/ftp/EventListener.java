/* Replacement for the edtFTPj/PRO interface EventListener, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Told about the transfers on each pooled connection; connId is the id of the connection's client.
 */
public interface EventListener {

    void downloadStarted(String connId, String remoteFile);

    void downloadCompleted(String connId, String remoteFile);

    void uploadStarted(String connId, String remoteFile);

    void uploadCompleted(String connId, String remoteFile);

    /**
     * @param count bytes transferred so far in this transfer
     */
    void bytesTransferred(String connId, String remoteFile, long count);
}
