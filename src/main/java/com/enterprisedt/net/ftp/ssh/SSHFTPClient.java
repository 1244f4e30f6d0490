package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTypes;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.j2ssh.SftpClient;
import com.enterprisedt.net.j2ssh.SshClient;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import com.enterprisedt.util.PathUtils;
import com.enterprisedt.util.debug.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SSHFTPClient SFTP client, which is layered on top of SSHClient 
 * from the j2ssh package.
 */
public class SSHFTPClient extends SCPClient implements ProFTPClientInterface {
    
    /**
     * Config flags for legacy servers.
     */
    public static class ConfigFlags {
        
        /**
         * Config flag to disable post-file creation chmod.
         */
        public static int DISABLE_POST_CREATE_CHMOD = 1;

        /**
         * Config flag to disable chmod after a file upload.
         */
        public static int DISABLE_CHMOD_AFTER_PUT = 1;
        
        /** 
         * Config flag to disable waiting for channel close.
         */
        public static int DISABLE_WAIT_FOR_CHANNEL_CLOSE = 2;
        
        /**
         * Config flag to disable chmod of a dir after it is created.
         */
        public static int DISABLE_CHMOD_AFTER_CREATE_DIR = 4;
        
    }
       
    /**
     * logging category
     */
    private static Logger logger = Logger.getLogger("SSHFTPClient");


    /**
     *  Encoding to use for low level control stream when no other can be identified
     */
    public static final String DEFAULT_ENCODING = "US-ASCII";
    
    /**
     * End of line chacters
     */
    public static final String EOL_CRLF = "\r\n";
    public static final String EOL_LF = "\n";
        
    private ProgressTracker transferMonitor = new ProgressTracker();
    
    /** extended progress monitor */
    private FTPProgressMonitorEx progressMonitorEx = null;

    /** the sftp client */
    private SftpClient sftpClient = null;
    
    private FTPTransferType transferType = FTPTransferType.BINARY;

    /** does recursive activities */
    private RecursiveOperations recursiveOps = new RecursiveOperations();
    
    /** Detect transfer mode */
    private boolean detectTransferMode = false;

    /** max packet size */
    private int maxPacketSize = 32648;

    /** how big each buffer for get/put is */
    private int transferBufferSize = SftpClient.DEFAULT_BLOCKSIZE;
    
    /** next download is to be resumed */
    private boolean resumePending = false;

    /** offset for resume marker */
    private long resumeOffset = 0;
    
    /** Configuration flags 
     * @see ConfigFlags */
    private int configFlags = 0;
    
    /** Used to encode characters before transmission */
    private String controlEncoding = "UTF-8";
    
    /**
     * EOL used on the remote host
     */
    private String remoteEOL = null;
    
    /** timeout for any server response */
    private long serverResponseTimeout = 60000;

    /** SFTP subsystem path */
    private String sftpSubsystemPath = null;
    
    private int maxTransferRate = -1; 
    
    private boolean parallelMode = true;
    
    private boolean checkDirReadable = true;
    
    private boolean fileLockingEnabled = true;
    
    /**
     * Constructor
     */
    public SSHFTPClient() {
        super();
        applySshSettings(ssh);
        logger.debug("Created SFTP client.");
    }
    
    /**
     * Set the configuration flag for legacy servers
     * 
     * @param configFlags 
     * @throws FTPException
     */
    public void setConfigFlags(int configFlags) throws FTPException {
        checkConnection(false);
        this.configFlags = configFlags;
    }
    
    /**
     * Get configuration flags
     * 
     * @return 
     */
    public int getConfigFlags() {
        return this.configFlags;
    }
    
    /**
     * Determines whether parallel write mode is used. Enabled by default.
     * 
     * @return true if parallel mode is enabled
     */
    public boolean isParallelMode() {
    	return parallelMode;
    }
    
    /**
     * Set the parallel write mode.
     * 
     * @param parallelWriteMode
     */
    public void setParallelMode(boolean parallelWriteMode) {
    	this.parallelMode = parallelWriteMode;
        if (sftpClient != null) {
            sftpClient.setParallelMode(parallelWriteMode);
        }
    }
    
    /**
     * Determine whether chdir checks first that the directory is readable. By default the check
     * is made.
     * 
     * @return true if the check is made
     */
    public boolean checkDirReadableForChDir() {
    	return this.checkDirReadable;
    }
    
    /**
     * @see #checkDirReadableForChDir()
     * @param checkDirReadableForChDir
     */
    public void setCheckDirReadableForChDir(boolean checkDirReadableForChDir) {
    	this.checkDirReadable = checkDirReadableForChDir;
        if (sftpClient != null) {
            sftpClient.setCheckDirReadableForChDir(checkDirReadableForChDir);
        }
    }
    
    
    /**
     * Determine whether file-locking is enabled. By default it is true.
     * 
     * @return true if locking is enabled
     */
    public boolean getFileLockingEnabled() {
    	return this.fileLockingEnabled;
    }
    
    /**
     *  @see #getFileLockingEnabled()
     */
    public void setFileLockingEnabled(boolean fileLockingEnabled) {
    	this.fileLockingEnabled = fileLockingEnabled;
        if (sftpClient != null) {
            sftpClient.setFileLockingEnabled(fileLockingEnabled);
        }
    }
    
    /**
     * Setting this to < 0 disables this functionality (default)
     * @param thresholdBytesPerSecond
     */
    public void setMaxTransferRate(int thresholdBytesPerSecond) {
        this.maxTransferRate = thresholdBytesPerSecond;
        if (sftpClient != null) {
            sftpClient.setMaxTransferRate(thresholdBytesPerSecond);
        }
    }
    
    /**
     * @return Returns the maxTransferRate.
     */
    public int getMaxTransferRate() {
        return maxTransferRate;
    }
    
    /**
     * Accessor for the server response timeout in milliseconds.
     * 
     * @return the server response timeout in milliseconds.
     */
    public long getServerResponseTimeout() {
        return serverResponseTimeout;
    }

    /**
     * Set the server response timeout in milliseconds.
     *
     * @throws FTPException if already connected
     * @param serverResponseTimeout - timeout for server response, in milliseconds
     */
    public void setServerResponseTimeout(long serverResponseTimeout) throws FTPException {

        setTimeout((int)serverResponseTimeout);
    }
    
    /**
     * Encoding type to use for low level printing to control stream. UTF-8 by default.
     */
    public void setControlEncoding(String controlEncoding) throws FTPException {
        checkConnection(false);
        this.controlEncoding = controlEncoding;
    }
    
    /**
     * Retrieve the public key of a remote host, before authentication has taken place.
     * A connection is attempted with empty credentials, and any failure of it is ignored.
     * 
     * @param remoteHost The host to get the public key for
     * 
     * @return The public key
     * @throws FTPException
     */
    public static SSHFTPPublicKey getHostPublicKey(final String remoteHost)
        throws FTPException {
       
        return getHostPublicKey(remoteHost, 22);
    }

    /**
     * Retrieve the public key of a remote host, before authentication has taken place.
     * A connection is attempted with empty credentials, and any failure of it is ignored.
     * 
     * @param remoteHost The host to get the public key for
     * @param remotePort The port to use on the remote host
     * 
     * @return The public key
     * @throws FTPException
     */
    public static SSHFTPPublicKey getHostPublicKey(final String remoteHost, int remotePort)
        throws FTPException {

        SSHFTPClient client = new SSHFTPClient();
        client.setRemoteHost(remoteHost);
        client.setRemotePort(remotePort);
        client.setAuthentication("", "");
        try {
            client.connect();
        } catch (Exception e) {
            // ExpectedException
            Logger.getLogger(SSHFTPClient.class).debug("Expected exception", e);
        }
            
        return client.getValidator().getHostPublicKey();
    }  
    
    /**
     * Sets the timeout in milliseconds. Must be called before a
     * connection is established. This timeout is used for all network communications.
     * 
     * @param millis
     * @throws FTPException if already connected
     */
    @Override
    public void setTimeout(int millis) throws FTPException {
        checkConnection(false);
        
        // this sets the SSHD timeout, contained in j2ssh package
        this.serverResponseTimeout = millis;
        ssh.setSocketTimeout(millis);
    }   
    
    public void setDetectTransferMode(boolean detectTransferMode) {
        this.detectTransferMode = detectTransferMode;
    }
    
    public boolean getDetectTransferMode() {
        return this.detectTransferMode;
    }
       
    /**
     * Accessor for maximum packet size.
     * 
     * @return   maximum packet size (bytes)
     */
    public int getMaxPacketSize() {
        return maxPacketSize;
    }
    
    /**
     * Set the maximum packet size, in bytes. This must be set before
     * a connection is established.
     * 
     * @param maxPacketSize   packet size for transfers (bytes)
     * 
     * @throws FTPException 
     */
    public void setMaxPacketSize(int maxPacketSize) throws FTPException {
        checkConnection(false);
        this.maxPacketSize = maxPacketSize;
        ssh.setMaxPacketSize(maxPacketSize);
    }
    
    /**
     * Set the size of the buffer used during transfer of files and streams.
     * 
     * @param size size of buffer in bytes
     */
    public void setTransferBufferSize(int size) {
        this.transferBufferSize = size;
    }
    
    /**
     * Accessor for size of the buffer used during transfer of files and streams.
     * 
     * @see #setTransferBufferSize(int)
     * 
     * @return size of transfer buffer in bytes
     */
    public int getTransferBufferSize() {
        return transferBufferSize;
    }
    
    /**
     * Set the remote EOL string. If not set, it is detected. 
     * 
     * @param remoteEOL
     */
    public void setRemoteEOL(String remoteEOL) {
        this.remoteEOL = remoteEOL;
        logger.debug("Setting remote EOL manually");
    }
    
    /**
     * Retrieve the remote EOL string. This is the value the user set
     * using {@link #setRemoteEOL(String)} or will return null if not
     * set. To retrieve the detected EOL String, use 
     * {@link #getDetectedRemoteEOL()}. 
     * 
     * @return the remote EOL string.
     */
    public String getRemoteEOL() {
        return remoteEOL;
    }
    
    /**
     * Get the transfer type.
     */
    public FTPTransferType getType() {
        return this.transferType;
    }
    
    /**
     * Set the transfer type.
     * 
     * @param type    the transfer type
     */
    public void setType(FTPTransferType type)
    {
        this.transferType = type;
        if(sftpClient != null) {
            sftpClient.setType(transferType);
            sftpClient.setRemoteEOL(remoteEOL != null ? remoteEOL : ssh.getRemoteEOLString());
        }
    }
   
    /**
     * Retrieve the SFTP sub-system path. This is the value the user set
     * using {@link #setSFTPSubsystemPath(String)} or will return null if not
     * set.
     * 
     * @return the SFTP subsystem path.
     */
    public String getSFTPSubsystemPath() {
        return this.sftpSubsystemPath;
    }
    
    SftpClient getSftpClient() {
        return sftpClient;
    }
    
    /**
     * Set the SFTP subsystem path, used when the SFTP client is opened on connect.
     * 
     * @param sftpSubsystemPath
     */
    public void setSFTPSubsystemPath(String sftpSubsystemPath) {
        this.sftpSubsystemPath = sftpSubsystemPath;
    }    
    
    /**
     * Resume the next download from the given offset.
     */
    public void resumeNextDownload(long startPos) throws FTPException {
        resume(); 
        if (startPos < 0)
        	throw new FTPException("Offset must be >= 0");
        resumeOffset = startPos;
    }

    /** 
     * Resumes the next transfer. Only relevant for binary transfers. 
     * @see #resumeNextDownload(long)
     * @throws FTPException 
     */
    public void resume() throws FTPException 
    {
        if(transferType.equals(FTPTransferType.ASCII))
            throw new FTPException("Resume only supported for BINARY transfers");
        
        resumePending = true;
    }
    
    /**
     * Cancels resume
     */
    public void cancelResume() throws IOException, FTPException 
    {
        resumePending = false;
    }
 
    /**
     * Cancel the current transfer.
     */
    public void cancelTransfer() {
        logger.debug("cancelTransfer() called");
        transferMonitor.cancel();
    }
    
    /**
     * Determine whether a transfer has been cancelled.
     * 
     * @return boolean true if the the transfer has been (or is in the process of being) cancelled
     */
    public boolean isTransferCancelled() {
        return transferMonitor.isCancelled();
    }

    
    /**
     * Connect to the server and open an SFTP client.
     */
    @Override
    public void connect() throws IOException, FTPException {
        checkConnection(false);
    
        this.connectSSH();
       
        // open an SFTP client
        
        // set up config flags for legacy servers
        int vandykeFlags = 0;
        if ( (configFlags & ConfigFlags.DISABLE_CHMOD_AFTER_PUT) != 0)  {
            vandykeFlags |= 0x01;
            logger.debug("DISABLE_CHMOD_AFTER_PUT is set");
        }
        if ( (configFlags & ConfigFlags.DISABLE_WAIT_FOR_CHANNEL_CLOSE) != 0)  {
            vandykeFlags |= 0x02;
            logger.debug("DISABLE_WAIT_FOR_CHANNEL_CLOSE is set");
        }
        if ( (configFlags & ConfigFlags.DISABLE_CHMOD_AFTER_CREATE_DIR) != 0)  {
            vandykeFlags |= 0x04;
            logger.debug("DISABLE_CHMOD_AFTER_CREATE_DIR is set");
        }
       
        sftpClient = ssh.openSftpClient(sftpSubsystemPath, vandykeFlags);
        sftpClient.setType(transferType);
        sftpClient.setRemoteEOL(remoteEOL != null ? remoteEOL : ssh.getRemoteEOLString());
        sftpClient.setBlockSize(this.transferBufferSize);
        sftpClient.setControlEncoding(this.controlEncoding);
        sftpClient.setServerResponseTimeout(serverResponseTimeout);
        sftpClient.setMaxTransferRate(maxTransferRate);
        sftpClient.setParallelMode(parallelMode);
        sftpClient.setCheckDirReadableForChDir(checkDirReadable);
    }
    
    /**
     * Get the remote EOL string that is detected by this client.
     * 
     * @return detected eol string
     */
    public String getDetectedRemoteEOL() {
        return ssh.getRemoteEOLString();
    }

    /** 
     * Test we have a connected SftpClient
     */
    @Override
    public boolean connected() {
        return sftpClient == null ? false : !sftpClient.isClosed();
    }
    
    /**
     * Install a progress monitor to track progress of the data 
     * transfer, with the given callback interval.
     * 
     * @param monitor   progress monitor to install
     * @param interval  progress monitor callback interval 
     */
    public void setProgressMonitor(FTPProgressMonitor monitor, 
                                   long interval)
    {
        transferMonitor.setMonitor(monitor);
        transferMonitor.setThreshold(interval);
    }
    

    /**
     * Install a progress monitor to track progress of the data 
     * transfer.
     * 
     * @param monitor   progress monitor to install
     */
    public void setProgressMonitor(FTPProgressMonitor monitor)
    {
        transferMonitor.setMonitor(monitor);
    }
    
    /**
     * Retrieve the monitor update interval (in bytes)
     * 
     * @return monitor interval in bytes
     */
    public long getMonitorInterval()
    {
        return transferMonitor.getThreshold();
    }    

    /**
     * Set the monitor update interval (in bytes).
     *      
     * @param interval interval in bytes
     */
    public void setMonitorInterval(long interval)
    {
        transferMonitor.setThreshold(interval);
    }
    
    /**
     * @return FTPProgressMonitor
     */
    public FTPProgressMonitor getProgressMonitor()
    {
        return transferMonitor.getMonitor();
    }
    
    /**
     * Get the extended progress monitor.
     */
    public FTPProgressMonitorEx getProgressMonitorEx() {
        return this.progressMonitorEx;
    }

    /**
     * Set the extended progress monitor. It is also used as the progress
     * monitor if none has been set.
     */
    public void setProgressMonitorEx(FTPProgressMonitorEx monitor) {
        this.progressMonitorEx = monitor;
        if (transferMonitor.getMonitor() == null) {
            transferMonitor.setMonitor(monitor);
        }
    }

    /**
     * Get the size of the indicated file on the remote system. 
     * 
     * @param remoteFile path to the remote file
     * @throws FTPException   if the file does not exist or any other
     *                        error occurs during retrieval.
     * @throws IOException    indicates an error retrieving the file
     * @return size of file 
     */
    public long size(String remoteFile) throws IOException, FTPException {
        checkConnection(true);

        // return the size attribute in the file entry
        return sftpClient.stat(remoteFile).getSize().longValue();
    }
    
    private void checkRemoteFile(String remoteFile)
            throws FTPException {
        
        if (remoteFile == null) {
            throw new FTPException("A remote filename must be supplied for this protocol (SFTP)");
        }
    }
    /**
     * Upload a local file to the remote file.
     */
    @Override
    public String put(String localFile, String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(localFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
        	this.sftpClient.put(localFile, remoteFile, this.transferMonitor, false, resumePending);
            uploadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        
        return remoteFile;
    }
    
    /**
     * Upload a local file to the remote file, optionally appending.
     */
    public String put(String localFile, String remoteFile, boolean append) throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(localFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(localFile, remoteFile, this.transferMonitor, append, resumePending);
            uploadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        
        return remoteFile;
    }

    /**
     * Upload a stream to the remote file.
     */
    public String put(InputStream local, String remoteFile) throws IOException, FTPException
    {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(local, remoteFile, this.transferMonitor, false, resumePending);
            uploadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }

        return remoteFile;
    }
    
    /**
     * Upload a stream to the remote file, optionally appending.
     */
    public String put(InputStream local, String remoteFile, boolean append) throws IOException, FTPException
    {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(local, remoteFile, this.transferMonitor, append, resumePending);
            uploadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        
        return remoteFile;
    }
    
    /**
     * Upload a byte array to the remote file.
     */
    public String put(byte[] buf, String remoteFile) throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);

        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            this.sftpClient.put(bais, remoteFile, this.transferMonitor, false, resumePending);
            uploadCount++;
            bais.close();
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        
        return remoteFile;
    }
    
    /**
     * Upload a byte array to the remote file, optionally appending.
     */
    public String put(byte[] buf, String remoteFile, boolean append) throws IOException, FTPException
    {
        checkConnection(true);
        checkRemoteFile(remoteFile);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);

        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        ByteArrayInputStream bais = null; 
        try {            
            bais = new ByteArrayInputStream(buf);
            this.sftpClient.put(bais, remoteFile, this.transferMonitor, append, resumePending);
            uploadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
            try {
                bais.close();
            }
            catch (IOException ex){ 
                // ignore
            }
        }
        
        return remoteFile;
    }
    
    /**
     * Download the remote file to a local path. If the local path is a
     * directory, the remote file name is appended to it.
     */
    @Override
    public void get(String localFile, String remoteFile) throws IOException, FTPException {
        checkConnection(true);

        if(new File(localFile).isDirectory()) {
            localFile += File.separator + remoteFile;
            logger.debug("Setting local path to " + localFile);
        }
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
        try {
            this.sftpClient.get(remoteFile, localFile, this.transferMonitor, resumePending, resumeOffset);
            downloadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            resumeOffset = 0;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }
    
    /**
     * Download the remote file into a stream.
     */
    public void get(OutputStream output, String remoteFile)  
        throws IOException, FTPException
    {
        checkConnection(true);
        
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);
        
        if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
        try {
            if(resumePending && resumeOffset != 0) {
                logger.debug("Resume marker set to: " + resumeOffset);
            }
            this.sftpClient.get(remoteFile, output, this.transferMonitor, resumeOffset);
            downloadCount++;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            resumeOffset = 0;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }

    /**
     * Download the remote file into a byte array.
     */
    public byte[] get(String remoteFile) throws IOException, FTPException
    {
        checkConnection(true);
       
        FTPTransferType savedTransferType = transferType;
        autoDetectTransferType(remoteFile);
        
        try  {
            long size = size(remoteFile);
            
            logger.debug("Size=" + size);
            
            if(resumePending && resumeOffset != 0) {
                logger.debug("Resume marker set to: " + resumeOffset);
                size -= resumeOffset;
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int)size);
            if (progressMonitorEx != null) progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
            this.sftpClient.get(remoteFile, baos, this.transferMonitor, resumeOffset);
            downloadCount++;
            byte[] buf = baos.toByteArray();
            baos = null;
            return buf;
        }
        finally {
            transferType = savedTransferType;
            resumePending = false;
            resumeOffset = 0;
            if (progressMonitorEx != null) progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }

    /**
     * Get the details for the indicated file name.  
     * 
     * @param filename  file for which details are required
     * @return structured representation
     * @throws IOException
     * @throws FTPException
     */
    public FTPFile fileDetails(String filename) throws IOException, FTPException
    {
        String absPath = sftpClient.getAbsolutePath(filename);
        FileAttributes attrs = sftpClient.stat(absPath);
        return toFtpFile(new SftpFile(absPath, attrs));
    }
    
    /**
     * Iterate through the remote files, applying an optional wildcard filter,
     * and pass the details to the callback.
     * 
     * @param listener   callback object
     * @param dirname    directory, possibly with a wildcard
     * 
     * @throws ParseException if the date format of the file cannot be parsed 
     *                        (should not happen)
     * @throws IOException
     * @throws FTPException
     */
    public void dirDetails(String dirname, DirectoryListCallback listener)
        throws IOException, FTPException, ParseException 
    {
        checkConnection(true);
        listDetails(dirname, listener);
    }
    
    /**
     * Returns a list of details for remote files in the specified directory. 
     * 
     * @param  dirname remote directory
     * @returns structured representation
     * @throws IOException   general IO error occurred retrieving file listing
     * @throws FTPException  control connection reply was unexpected
     * @throws ParseException if the date format of the file cannot be parsed 
     *                        (should not happen)
     */
    public FTPFile[] dirDetails(String dirname) 
        throws IOException, FTPException, ParseException
    {      
        checkConnection(true);
        
        List files = getFileListing2(dirname);
        FTPFile[] ftpFiles = new FTPFile[files.size()];
        for (int i = 0; i < files.size(); i++) {
            ftpFiles[i] = toFtpFile((SftpFile)files.get(i));
        }
        
        return ftpFiles;
    }
    
    private FTPFile toFtpFile(SftpFile sftpFile)
    {
        FileAttributes attrs = sftpFile.getAttributes();
        
        // modified time is in seconds
        Date date = new Date(attrs.getModifiedTime().longValue()*1000L);
        FTPFile ftpFile = new FTPFile(sftpFile.getLongname(), sftpFile.getFilename(), 
            attrs.getSize().longValue(), attrs.isDirectory(), date);
        
        // rest of attributes from the SftpFile
        ftpFile.setOwner(attrs.getUID().toString());
        ftpFile.setGroup(attrs.getGID().toString());
        ftpFile.setPath(PathUtils.getDirectoryName(sftpFile.getAbsolutePath()));        
        ftpFile.setPermissions(attrs.getPermissionsString());
        ftpFile.setLink(attrs.isLink());
        
        if(attrs.isLink()) {
            try {
                String linkedName = sftpClient.getSymbolicLinkTarget(sftpFile.getAbsolutePath());
                ftpFile.setLinkedName(linkedName);
            }
            catch(Exception se) {
                logger.warn("Failed to get link target for '" + sftpFile.getFilename() + "'");
            }
        }
        
        return ftpFile;       
    }
    
    /**
     * Returns a short list of filenames in the current directory
     */
    public String[] dir() throws IOException, FTPException
    {
        return dir(".");
    }
    
    /**
     * Returns a short list of filenames in the specified directory
     */
    public String[] dir(String directory) throws IOException, FTPException
    {
        return dir(directory, false);
    }

    /**
     * Returns a list of filenames, or of full listing lines, in the specified directory
     */
    public String[] dir(String dir, boolean fullDetails) throws IOException, FTPException
    {
        checkConnection(true);

        List fileList = this.getFileListing2(dir);
        
        String[] list = new String[fileList.size()];
        for(int i=0; i < fileList.size(); i++) {
            SftpFile f = (SftpFile)fileList.get(i);
            if(fullDetails)
                list[i] = f.getLongname();
            else
                list[i] = f.getFilename();
        }

        return list;
    }  

    private List getFileListing2(String dir) throws IOException, FTPException
    {
        logger.debug("getFileListing(" + dir + ")");

        List files = new ArrayList();

        if(this.containsWildcard(dir)) {
            String pattern = dir;
            String parent = "";
            int index = 0;
            if( (index = dir.lastIndexOf('/')) > 0 && index < dir.length()) {
                pattern = dir.substring(index+1);
                parent = dir.substring(0, index);
            }

            logger.debug("getFileListing(" + parent + "," + pattern + ")");
        
            WildcardFilter filter = new WildcardFilter(pattern); 
            files = sftpClient.ls(parent, filter);             
        }
        else {
            // this could be a directory or a filename
            try {
                files = sftpClient.ls(dir, null);          
            }
            catch (FTPException ex) {
                String absPath = sftpClient.getAbsolutePath(dir);
                FileAttributes attrs = sftpClient.stat(absPath); 
                if (attrs.isFile()) {
                    files.add(new SftpFile(absPath, attrs));
                }
                else {
                    throw ex;    
                }
            }          
        }

        return files;
    }
    
    private void listDetails(String dir, DirectoryListCallback caller) 
        throws IOException, FTPException
    {
        DirectoryListCallbackWrapper wrapper = new DirectoryListCallbackWrapper(caller);
        
        if(this.containsWildcard(dir)) {
            String pattern = dir;
            String parent = "";
            int index = 0;
            if( (index = dir.lastIndexOf('/')) > 0 && index < dir.length()) {
                pattern = dir.substring(index+1);
                parent = dir.substring(0, index);
            }
        
            WildcardFilter filter = new WildcardFilter(pattern); 
            sftpClient.ls(parent, filter, wrapper);             
        }
        else {
            // this could be a directory or a filename
            try {
                sftpClient.ls(dir, null, wrapper);          
            }
            catch (Exception ex) {
                String absPath = sftpClient.getAbsolutePath(dir);
                FileAttributes attrs = sftpClient.stat(absPath); 
                wrapper.listDirectoryEntry(new SftpFile(absPath, attrs));
            }          
        }
    }    
    
    private boolean containsWildcard(String text)
    {
        for(int i=0; i < WildcardFilter.WILDCARD_CHARS.length; i++)
            if(text.indexOf(WildcardFilter.WILDCARD_CHARS[i]) >= 0)
                return true;
        
        return false;                  
    }
    

    /**
     * Delete a file on the remote system
     * 
     * @param   remoteFile  remote file to be deleted
     * 
     * @throws  IOException, FTPException if an error occurs during the delete
     */
    public void delete(String remoteFile) throws IOException, FTPException
    {
        checkConnection(true);

        this.sftpClient.removeFile(remoteFile);  
        deleteCount++;
    }
    
    /**
     * Rename a remote file or directory.
     */
    public void rename(String from, String to)
        throws IOException, FTPException
    {
        checkConnection(true);

        sftpClient.rename(from, to);
    } 
    
    /**
     * Reports whether the named file exists on the remote server.
     * 
     * @param file Name of the file or directory, not null
     * @throws FTPException 
     * @throws IOException 
     * @return True if file exists 
     */
    public boolean exists(String file) throws IOException, FTPException
    {
        checkConnection(true);
     
        try {
            sftpClient.stat(file);
            return true;
        } 
        catch(FTPException ex) {
            // 2 is SSH_FX_NO_SUCH_FILE
            if(ex.getReplyCode() == 2) {
               return false;
            }
            else {
                throw ex;
            }
        } 
    }
    
    /**
     * Remove an empty directory from the remote system. Cannot be used
     * to remove a directory containing files.
     * 
     * @param dir
     * @throws FTPException if the dir is not a directory or is not empty 
     */
    public void rmdir(String dir) throws IOException, FTPException {
        checkConnection(true);
        FileAttributes attrs = sftpClient.stat(dir);
        if(!attrs.isDirectory())
            throw new FTPException(dir + " is not a directory.");
        
        List files = sftpClient.ls(dir, null);
        for(int i=0; i < files.size(); i++) {
            SftpFile f = (SftpFile)files.get(i);
            if(f.getFilename().equals(".") || f.getFilename().equals(".."))
                continue;
            else {
                throw new FTPException("Directory " + dir + " is not empty");
            }
        }
        
        sftpClient.rm(dir);
    }
    
    /**
     * Create a directory on the remote system
     * 
     * @param   remoteDir   remote directory to be created
     * @throws  IOException   in case of network error or file I/O error
     * @throws  FTPException  in case of internal server error 
     *         (e.g. directory already exists)                    
     */
    public void mkdir(String remoteDir) throws IOException, FTPException
    {
        checkConnection(true);
        
        sftpClient.mkdir(remoteDir);
    }

    /**
     * Change the permissions of a remote path.
     */
    public void changeMode(int permissions, String path) throws IOException, FTPException {
        
        checkConnection(true);
        sftpClient.chmod(permissions, path);
    }

    /**
     * Change the permissions of a remote path, given as an octal string.
     */
    public void changeMode(String permissions, String path) throws IOException, FTPException {
        
        checkConnection(true);
        sftpClient.chmod(Integer.parseInt(permissions, 8), path);
    }
    
    /**
     * Change the group of a remote path.
     */
    public void changeGroup(int gid, String path) throws IOException, FTPException {
        
        checkConnection(true);
        sftpClient.chgrp(gid, path);
    }
    
    /**
     * Change the owner of a remote path.
     */
    public void changeOwner(int uid, String path) throws IOException, FTPException {
        
        checkConnection(true);
        sftpClient.chown(uid, path);
    }
    
    public void setUmask(String mask) throws FTPException {
        checkConnection(true);
        sftpClient.setUmask(mask);
    }
    
    public String getUmask() throws FTPException {
        checkConnection(true);
        return sftpClient.getUmask();
    }

    /**
     * Change directory to that specified
     * 
     * @param   remoteDir  remote directory
     * 
     * @throws  IOException if a network error occurs
     * @throws  FTPException another error occurs
     */
    public void chdir(String remoteDir) throws IOException, FTPException
    {
        checkConnection(true);
        
        sftpClient.cd(remoteDir);
    }
    
    /**
     * Change to the parent directory of the current working directory
     */
    public void cdup() throws IOException, FTPException
    {
        checkConnection(true);
                
        sftpClient.cd("..");
    }     
    
    /**
     * Returns the timestamp of the last modification time
     * of the remote file.
     * 
     * @param remoteFile   file to find modification time for
     * @return             last modification time of the file specified   
     */
    public Date modtime(String remoteFile) throws IOException, FTPException
    {
        checkConnection(true);
        
        return sftpClient.getModTime(remoteFile);  
    }                
    
    /**
     * Sets the last modified time of the remote file or directory.
     * 
     * @param path directory or filename to set the new last modified date on
     * @param timeNow new modified time
     */
    public void setModTime(String path, Date timeNow) throws IOException, FTPException {
    
        checkConnection(true);
        sftpClient.setModTime(path, timeNow);
    }
    
    /**
     * Get the current working directory on the remote system
     * 
     * @return remote server current working directory
     * @throws IOException
     * @throws FTPException
     */
    public String pwd() throws IOException, FTPException
    {
        checkConnection(true);

        return sftpClient.pwd();
    }
    
    /**
     * Delete files in the current directory matching a wildcard 
     * expression.
     * 
     * @param wildcard expression for files in current directory
     * @throws FTPException
     * @throws IOException
     */
    public void mdelete(String wildcard) throws IOException, FTPException, ParseException {
        
        logger.debug("mdelete(" + wildcard + ")");
        recursiveOps.deleteFilesCurrentDir(this, new WildcardFilter(wildcard));
    }
    
    /**
     * Delete files in the current directory matching a filter.
     * 
     * @param filter to file on the remote system to selectively delete
     * @throws FTPException
     * @throws IOException
     */    
    public void mdelete(FileFilter filter) throws IOException, FTPException, ParseException {
        
        logger.debug("mdelete(" + filter.toString() + ")");
        recursiveOps.deleteFilesCurrentDir(this, filter);
    }

    /**
     * Delete files in the specified directory matching a wildcard 
     * expression, optionally recursing through directories.
     * 
     * @param remoteDir
     * @param recurse
     * @param wildcard expression for files in the directory
     * @throws FTPException
     * @throws IOException
     */
    public void mdelete(String remoteDir, String wildcard, boolean recurse) 
        throws IOException, FTPException, ParseException {
        
        logger.debug("mdelete(" + remoteDir + "," + wildcard + "," + recurse + ")");
        recursiveOps.deleteFiles(this, remoteDir, new WildcardFilter(wildcard), recurse);
    }
    
    /**
     * Delete files in the specified directory matching a filter on the 
     * remote system, optionally recursing through directories.
     * 
     * @param filter to file on the remote system to selectively delete
     * @throws FTPException
     * @throws IOException
     */
    public void mdelete(String remoteDir, FileFilter filter, boolean recurse) throws IOException, FTPException, ParseException {
        
        logger.debug("mdelete(" + remoteDir + "," + filter.toString() + "," + recurse + ")");
        recursiveOps.deleteFiles(this, remoteDir, filter, recurse);
    }
    
    /**
     * Remove a remote dir, optionally recursing through remote directories, deleting 
     * all files and sub-directories.
     *
     * @param remoteDir on the remote system
     * @param recurse true if recursing through directories, deleting files
     * @throws FTPException
     * @throws IOException
     * @throws ParseException
     */
    public void rmdir(String remoteDir, boolean recurse) 
        throws IOException, FTPException, ParseException {
        
        if(!recurse) {
            rmdir(remoteDir);
        }
        else {
            recursiveOps.delete(this, remoteDir);
        }
    }
    
    /**
     * Transfer a set of files matching a wildcard from a local folder to the
     * current remote folder.
     * 
     * @param localDir local dir
     * @param wildcard to select files
     * @throws FTPException
     * @throws IOException
     */
    public void mput(String localDir, String wildcard) throws IOException, FTPException
    {
        logger.debug("mput(" + localDir + "," + wildcard + ")");
        recursiveOps.putFilesIntoCurrentDir(this, localDir, new WildcardFilter(wildcard));
    }
    
    /**
     * Transfer a set of files matching a filter from a local folder to the
     * current remote folder.
     * 
     * @param localDir local dir
     * @param filter to determine whether file should be transferred
     * @throws FTPException
     * @throws IOException
     */
    public void mput(String localDir, FileFilter filter) throws IOException, FTPException
    {
        logger.debug("mput(" + localDir + "," + filter.toString() + ")");
        recursiveOps.putFilesIntoCurrentDir(this, localDir, filter);
    }
    
    /**
     * Transfer a set of files from a local folder to a remote folder,
     * optionally recursing into sub-folders.
     * 
     * @param localDir local dir
     * @param remoteDir remote dir
     * @param wildcard to select files
     * @param recurseDirs true to recurse through sub-directories
     * @throws FTPException
     * @throws IOException
     */    
    public void mput(String localDir, String remoteDir, String wildcard, boolean recurseDirs) 
        throws FTPException, IOException
    {
        logger.debug("mput(" + localDir + "," + remoteDir + "," + wildcard + "," + recurseDirs + ")");
        recursiveOps.put(this, localDir, remoteDir, new WildcardFilter(wildcard), recurseDirs);
    }
    
    /**
     * Transfer a set of files from a local folder to a remote folder,
     * optionally recursing into sub-folders.
     * 
     * @param localDir local dir
     * @param remoteDir remote dir
     * @param filter to determine whether file should be transferred
     * @param recurseDirs true to recurse through sub-directories
     * @throws FTPException
     * @throws IOException
     */
    public void mput(String localDir, String remoteDir, FileFilter filter, 
                     boolean recurseDirs) throws FTPException, IOException
    {
        logger.debug("mput(" + localDir + "," + remoteDir + "," + filter.toString() + 
                     "," + recurseDirs + ")");
        recursiveOps.put(this, localDir, remoteDir, filter, recurseDirs);
    }
    
    /**
     * Download files matching a wildcard from the current remote directory
     * into a local folder.
     * 
     * @param localDir    directory on local machine
     * @param wildcard    wildcard expression for files in current remote dir
     * @throws IOException 
     * @throws FTPException
     * @throws ParseException
     */
    public void mget(String localDir, String wildcard) 
        throws IOException, FTPException, ParseException
    {
        logger.debug("mget(" + localDir + "," + wildcard + ")");
        recursiveOps.getFilesFromCurrentDir(this, localDir, new WildcardFilter(wildcard));
    }     
    
    /**
     * Download files matching a filter from the current remote directory
     * into a local folder.
     * 
     * @param localDir    directory on local machine
     * @param filter      to determine whether file should be transferred
     * @throws IOException 
     * @throws FTPException
     * @throws ParseException
     */
    public void mget(String localDir, FileFilter filter) 
        throws IOException, FTPException, ParseException
    {
        logger.debug("mget(" + localDir + "," + filter.toString() + ")");
        recursiveOps.getFilesFromCurrentDir(this, localDir, filter);
    } 
    
    /**
     * Download files from a remote directory, into a local folder, 
     * using a wildcard, optionally recursing into sub-folders
     * 
     * @param localDir    directory on local machine
     * @param remoteDir   directory on the remote system
     * @param wildcard    wildcard expression for files in the remote dir
     * @param recurseDirs true to recurse through sub-directories

     * @throws IOException 
     * @throws FTPException
     * @throws ParseException
     */
    public void mget(String localDir, String remoteDir, String wildcard, boolean recurseDirs) 
        throws FTPException, IOException, ParseException
    {
        logger.debug("mget(" + localDir + "," + remoteDir + "," + wildcard + "," + recurseDirs + ")");
        recursiveOps.get(this, localDir, remoteDir, new WildcardFilter(wildcard), recurseDirs);
    }
    
    /**
     * Download files from a remote directory, into a local folder, 
     * using a filter, optionally recursing into sub-folders
     * 
     * @param localDir    directory on local machine
     * @param remoteDir   directory on the remote system
     * @param filter      to determine whether file should be transferred
     * @param recurseDirs true to recurse through sub-directories

     * @throws IOException 
     * @throws FTPException
     * @throws ParseException
     */
    public void mget(String localDir, String remoteDir, FileFilter filter, boolean recurseDirs) 
        throws FTPException, IOException, ParseException
    {
        logger.debug("mget(" + localDir + "," + remoteDir + "," + filter.toString() + "," + recurseDirs + ")");
        recursiveOps.get(this, localDir, remoteDir, filter, recurseDirs);
    }
    
    /**
     * Determine the number of files transferred before sleeping during
     * recursive operations (mput/mget/mdelete/rmdir).
     * 
     * @return
     */
    public int getCountBeforeSleep() {
        return recursiveOps.getCountBeforeSleep();
    }
    
    /**
     * @see #getCountBeforeSleep()
     * @param countBeforeSleep The countBeforeSleep to set.
     */
    public void setCountBeforeSleep(int countBeforeSleep) {
        recursiveOps.setCountBeforeSleep(countBeforeSleep);
    }
    
    /**
     * Determine if the sleep mechanism is enabled for recursive operations (mput/mget/mdelete/rmdir).
     * 
     * @return true if sleep is enabled
     */
    public boolean isSleepEnabled() {
        return recursiveOps.isSleepEnabled();    
    }
    
    /**
     * @see #isSleepEnabled()
     * @param disableMechanism true to enable sleeping
     */
    public void setSleepEnabled(boolean disableMechanism) {
        recursiveOps.setSleepEnabled(disableMechanism);
    }
    
    /**
     * Determine the time spent in milliseconds sleeping during recursive operations (mput/mget/mdelete/rmdir). 
     * 
     * @return the number of milliseconds for which the client will sleep
     */
    public int getSleepTime() {
        return recursiveOps.getSleepTime();
    }

    /**
     * @see #getSleepTime()
     * @param sleepTime The sleepTime to set.
     */
    public void setSleepTime(int sleepTime) {
        recursiveOps.setSleepTime(sleepTime);
    }

    /**
     * Send a request to keep the connection alive.
     */
    public void keepAlive() throws IOException, FTPException {
        logger.debug("keepAlive() called - sending SSH_FXP_REALPATH");
        
        // resolving "." makes a round trip to the server
        if(sftpClient != null) {
            sftpClient.getAbsolutePath(".");
        }
        else
            logger.warn("Could not send SSH_FXP_REALPATH for keepAlive()");
    }

    /**
     * Quit the client, disconnecting nicely from the remote server.
     *
     * @exception  IOException  if a problem occurred during disconnection
     * @exception  FTPException if a problem occurred during disconnection
     * @see #quitImmediately() 
     */
    
    @Override
    public void quit() throws IOException, FTPException {
        checkConnection(true);
                
        sftpClient.quit();
        sftpClient = null;
        ssh.disconnect();
                
        // reset the SshClient object in case we reconnect
        ssh.close();
        ssh = new SshClient();
        applySshSettings(ssh);
    }
    
    /**
     * Quit the client by just closing the socket immediately, instead of nicely disconnecting first.
     * 
     * For this method, we ignore the connected status in case the connection dropped prematurely.
     * @exception  IOException  if a problem occurred during disconnection
     * @exception  FTPException if a problem occurred during disconnection
     * @see #quit() 
     */
    @Override
    public void quitImmediately() throws IOException, FTPException {
        
        if (sftpClient != null) {
            sftpClient.quitImmediately();
            sftpClient = null;
        }
        
        ssh.disconnectImmediately();
        ssh.close();
        
        sftpClient = null;
        ssh = new SshClient();
        applySshSettings(ssh);
    }
    
    /**
     * Apply the persistent settings on this client
     * to the SSH client.
     * @param client
     */
    private void applySshSettings(SshClient client) {
        
        ssh.setMaxPacketSize(maxPacketSize);
        ssh.setSocketTimeout((int)serverResponseTimeout);
    }
    
    /**
     * Perform an autodetection of the transfer type according to the 
     * filename (extension)
     * 
     * @param filename
     */
    private void autoDetectTransferType(String filename) {
        
        // perform autodetection of transfer type using the data in the filename
        if(detectTransferMode) {
            if(FileTypes.ASCII.matches(filename) && transferType.equals(FTPTransferType.BINARY)) {
                this.setType(FTPTransferType.ASCII);
                logger.debug("Autodetect on - changed transfer type to ASCII");
            }
            else
                if(FileTypes.BINARY.matches(filename) && transferType.equals(FTPTransferType.ASCII)) {
                    this.setType(FTPTransferType.BINARY);
                    logger.debug("Autodetect on - changed transfer type to binary");
                }
        }     
    }
   
    @Override
    public String toString() {
        
        StringBuffer sb = new StringBuffer("[");
        
        String protName = "SFTP";
        sb.append(protName).append(",").append(getRemoteHost()).append(",");
        sb.append(getRemotePort()).append(",").append(getId()).append("]");
                
        return sb.toString();
    }
    
}
