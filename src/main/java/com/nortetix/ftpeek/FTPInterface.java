package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * A remote file store as FTPeekPlugin uses it: FTP, FTPS and SFTP (GenericFTPModel), S3 and Dropbox.
 * Paths are relative to the current directory unless they start with '/'.
 */
public interface FTPInterface
{
    void connect(String host, String username, String password) throws FTPException, IOException;

    /** @return the names in the current directory */
    String[] getFileList() throws FTPException, IOException;

    /** @return the names in the given directory */
    String[] getFileList(String dirName) throws FTPException, IOException;

    void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress) throws FTPException, IOException;

    void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress) throws FTPException, IOException;

    void setFrame(Frame frame);

    void deleteLocalFile(String localFile) throws IOException;

    void disconnect() throws FTPException, IOException;

    void rename(String from, String to) throws FTPException, IOException;

    String getCurrentDir() throws FTPException, IOException;

    void changeDir(String remoteDir) throws FTPException, IOException;

    void changeDirUp() throws FTPException, IOException;

    void changeDirRoot() throws FTPException, IOException;

    void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException;

    void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException;

    void makeDir(String remoteDir) throws FTPException, IOException;

    boolean isConnected();

    boolean exists(String path) throws FTPException, IOException;

    long getSize(String path) throws FTPException, IOException;

    Date getModDate(String path) throws FTPException, IOException;

    /** @return the server's reply to the literal command */
    String executeCommand(String command) throws FTPException, IOException;
}
