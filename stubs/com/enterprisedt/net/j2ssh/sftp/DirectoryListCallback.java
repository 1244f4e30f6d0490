/* Replacement for the edtFTPj/PRO interface DirectoryListCallback (SFTP), which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * Receives the entries of a remote directory listing one at a time.
 */
public interface DirectoryListCallback {

    void listDirectoryEntry(SftpFile file) throws IOException, FTPException;
}
