/* Replacement for the edtFTPj/PRO class DirectoryListCallbackWrapper, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import com.enterprisedt.util.PathUtils;

import java.util.Date;

/**
 * Hands the entries of an SFTP listing to an FTP listing callback, as FTPFiles.
 */
class DirectoryListCallbackWrapper implements com.enterprisedt.net.j2ssh.sftp.DirectoryListCallback {

    private final DirectoryListCallback caller;

    DirectoryListCallbackWrapper(DirectoryListCallback caller) {
        this.caller = caller;
    }

    public void listDirectoryEntry(SftpFile sftpFile) {
        FileAttributes attrs = sftpFile.getAttributes();

        // modified time is in seconds
        Date date = new Date(attrs.getModifiedTime().longValue() * 1000L);
        FTPFile ftpFile = new FTPFile(sftpFile.getLongname(), sftpFile.getFilename(),
            attrs.getSize().longValue(), attrs.isDirectory(), date);
        ftpFile.setOwner(attrs.getUID().toString());
        ftpFile.setGroup(attrs.getGID().toString());
        ftpFile.setPath(PathUtils.getDirectoryName(sftpFile.getAbsolutePath()));
        ftpFile.setPermissions(attrs.getPermissionsString());
        ftpFile.setLink(attrs.isLink());
        caller.listDirectoryEntry(ftpFile);
    }
}
