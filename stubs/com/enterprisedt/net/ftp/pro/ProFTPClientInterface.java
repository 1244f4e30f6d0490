/* Replacement for the edtFTPj/PRO interface ProFTPClientInterface, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * What the FTP, FTPS and SFTP clients have in common (ProFTPClient, SSLFTPClient, SSHFTPClient).
 */
public interface ProFTPClientInterface {

    // settings

    String getId();

    String getRemoteHost();

    void setRemoteHost(String remoteHost) throws IOException, FTPException;

    int getRemotePort();

    void setRemotePort(int remotePort) throws FTPException;

    void setTimeout(int millis) throws IOException, FTPException;

    void setControlEncoding(String controlEncoding) throws FTPException;

    void setProgressMonitor(FTPProgressMonitor monitor, long interval);

    void setProgressMonitor(FTPProgressMonitor monitor);

    long getMonitorInterval();

    void setMonitorInterval(long interval);

    FTPProgressMonitor getProgressMonitor();

    FTPProgressMonitorEx getProgressMonitorEx();

    void setProgressMonitorEx(FTPProgressMonitorEx monitor);

    boolean getDetectTransferMode();

    void setDetectTransferMode(boolean detectTransferMode);

    FTPTransferType getType();

    void setType(FTPTransferType type) throws IOException, FTPException;

    void setMaxTransferRate(int bytesPerSec);

    int getMaxTransferRate();

    // connection

    void connect() throws IOException, FTPException;

    boolean connected();

    void keepAlive() throws IOException, FTPException;

    void quit() throws IOException, FTPException;

    void quitImmediately() throws IOException, FTPException;

    // queries, resume and cancel

    long size(String remoteFile) throws IOException, FTPException;

    boolean exists(String remoteFile) throws IOException, FTPException;

    Date modtime(String remoteFile) throws IOException, FTPException;

    void setModTime(String remoteFile, Date modTime) throws IOException, FTPException;

    void resume() throws FTPException;

    void resumeNextDownload(long offset) throws FTPException;

    void cancelResume() throws IOException, FTPException;

    void cancelTransfer();

    // transfers

    String put(String localPath, String remoteFile) throws IOException, FTPException;

    String put(String localPath, String remoteFile, boolean append) throws IOException, FTPException;

    String put(InputStream srcStream, String remoteFile) throws IOException, FTPException;

    String put(InputStream srcStream, String remoteFile, boolean append) throws IOException, FTPException;

    String put(byte[] bytes, String remoteFile) throws IOException, FTPException;

    String put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException;

    void get(String localPath, String remoteFile) throws IOException, FTPException;

    void get(OutputStream destStream, String remoteFile) throws IOException, FTPException;

    byte[] get(String remoteFile) throws IOException, FTPException;

    // listings

    FTPFile fileDetails(String name) throws IOException, FTPException;

    String[] dir() throws IOException, FTPException;

    String[] dir(String dirname) throws IOException, FTPException;

    String[] dir(String dirname, boolean full) throws IOException, FTPException;

    FTPFile[] dirDetails(String dirname) throws IOException, FTPException, ParseException;

    void dirDetails(String dirname, DirectoryListCallback lister) throws IOException, FTPException, ParseException;

    // files and directories

    void delete(String remoteFile) throws IOException, FTPException;

    void rename(String from, String to) throws IOException, FTPException;

    void rmdir(String dir) throws IOException, FTPException;

    void rmdir(String dir, boolean recurse) throws IOException, FTPException, ParseException;

    void mkdir(String dir) throws IOException, FTPException;

    void chdir(String dir) throws IOException, FTPException;

    void cdup() throws IOException, FTPException;

    String pwd() throws IOException, FTPException;

    // several files at once

    void mdelete(String wildcard) throws IOException, FTPException, ParseException;

    void mdelete(FileFilter filter) throws IOException, FTPException, ParseException;

    void mdelete(String remoteDir, String wildcard, boolean recurse) throws IOException, FTPException, ParseException;

    void mdelete(String remoteDir, FileFilter filter, boolean recurse) throws IOException, FTPException, ParseException;

    void mput(String localDir, String wildcard) throws IOException, FTPException;

    void mput(String localDir, FileFilter filter) throws IOException, FTPException;

    void mput(String localDir, String remoteDir, String wildcard, boolean recurse) throws IOException, FTPException;

    void mput(String localDir, String remoteDir, FileFilter filter, boolean recurse) throws IOException, FTPException;

    void mget(String localDir, String wildcard) throws IOException, FTPException, ParseException;

    void mget(String localDir, FileFilter filter) throws IOException, FTPException, ParseException;

    void mget(String localDir, String remoteDir, String wildcard, boolean recurse) throws IOException, FTPException, ParseException;

    void mget(String localDir, String remoteDir, FileFilter filter, boolean recurse) throws IOException, FTPException, ParseException;

    int getCountBeforeSleep();

    void setCountBeforeSleep(int countBeforeSleep);

    boolean isSleepEnabled();

    void setSleepEnabled(boolean sleepEnabled);

    int getSleepTime();

    void setSleepTime(int sleepTime);

    // counters

    int getDownloadCount();

    void resetDownloadCount();

    int getUploadCount();

    void resetUploadCount();

    int getDeleteCount();

    void resetDeleteCount();
}
