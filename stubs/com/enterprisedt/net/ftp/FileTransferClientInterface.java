/* Replacement for the edtFTPj/PRO interface FileTransferClientInterface, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * What the URL helpers and the client-bound streams need of a file transfer client.
 */
public interface FileTransferClientInterface {

    void setRemoteHost(String remoteHost) throws FTPException;

    void setRemotePort(int remotePort) throws FTPException;

    void setUserName(String userName) throws FTPException;

    void setPassword(String password) throws FTPException;

    void disconnect() throws FTPException, IOException;
}
