/*
 * Offers a call-and-return file transfer API over FTP, explicit FTPS, implicit FTPS and SFTP by
 * passing each operation to an AsyncFileTransferClientImpl and then calling endAsync on the result
 * object it returns. Connection parameters live in one SecureConnectionContext that the
 * constructors share with the settings objects and the async implementation, so the getters and
 * setters here read and write that shared state. Many setters call checkConnection(false), so
 * those values must be set before connect is called. The static URL helpers create a fresh client
 * per call, map the URL scheme to a Protocol, connect, and then run one transfer.
 */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.async.SizeResult;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;
import com.enterprisedt.net.ftp.async.UploadFileResult;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.net.ftp.async.internal.AsyncFileTransferClientImpl;
import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class SecureFileTransferClient implements FileTransferClientInterface
{
    protected HashMap activeTransferTasks = new HashMap();

    /**
     * Holds host, port, credentials, protocol and transfer options, and each settings object and
     * asyncImpl are built around this same instance, so changes made through any of them land
     * here.
     */
    protected SecureConnectionContext masterContext;
    protected EventListener eventListener;
    protected MultipleTransferSettings multiSettings;
    protected AsyncFileTransferClientImpl asyncImpl;
    protected ProxySettings proxySettings=  new ProxySettings();
    protected AdvancedFTPSettings advancedFTPSettings;
    protected AdvancedGeneralSettings advancedSettings;
    protected AdvancedSSLSettings advancedSSLSettings;
    protected AdvancedSSHSettings advancedSSHSettings;

    /**
     * Builds the shared context first, then wraps it in each settings object, attaches
     * proxySettings, and creates asyncImpl last so the implementation is built around a context
     * that already carries the proxy settings; the two counts go to the async implementation
     * unchanged.
     */
    public SecureFileTransferClient(int startingConnectionCount, int maxConnectionCount)
    {
        masterContext = new SecureConnectionContext();
        multiSettings = new MultipleTransferSettings(masterContext);
        advancedFTPSettings = new AdvancedFTPSettings(masterContext);
        advancedSettings = new AdvancedGeneralSettings(masterContext);
        advancedSSLSettings = new AdvancedSSLSettings(masterContext);
        advancedSSHSettings = new AdvancedSSHSettings(masterContext);
        // proxySettings is assigned by its field initializer before this body runs, so a non-null
        // object is always passed here.
        masterContext.setProxySettings(proxySettings);
        asyncImpl = new AsyncFileTransferClientImpl(masterContext, startingConnectionCount, maxConnectionCount);
    }

    /**
     * Follows the same build order as the counted constructor but lets AsyncFileTransferClientImpl
     * pick its own connection counts.
     */
    public SecureFileTransferClient()
    {
        masterContext = new SecureConnectionContext(); 
        multiSettings = new MultipleTransferSettings(masterContext);
        advancedFTPSettings = new AdvancedFTPSettings(masterContext);
        advancedSettings = new AdvancedGeneralSettings(masterContext);
        advancedSSLSettings = new AdvancedSSLSettings(masterContext);
        advancedSSHSettings = new AdvancedSSHSettings(masterContext);
        masterContext.setProxySettings(proxySettings);
        asyncImpl = new AsyncFileTransferClientImpl(masterContext);
    }
    
    /**
     * Throws unless the connection state matches the argument: with true it rejects a client that
     * is not connected, and with false it rejects one that is already connected. For example,
     * setRemoteHost passes false, so calling it after connect throws the "already been connected"
     * exception and leaves the context unchanged.
     */
    protected void checkConnection(boolean assertIsConnected) throws FTPException
    {
        if (assertIsConnected && !isConnected())
            throw new FTPException("The file transfer client has not yet connected to the server.  The requested action cannot be performed until after a connection has been established.");
        else if (!assertIsConnected && isConnected())
            throw new FTPException("The file transfer client has already been connected to the server.  The requested action must be performed before a connection is established.");
    }
    
    /**
     * Maps the original URL scheme to a Protocol and then lets
     * FileTransferClient.prepareURLTransfer apply the rest of the URL to the client. Matching uses
     * equals and is case-sensitive, so "SFTP" or "ftpS" falls through to MalformedURLException.
     * Both ftpes and ftpse select explicit FTPS, and ftpis and ftpsi select implicit FTPS.
     */
    private static void applyUrlProtocol(String protocol, URL url, SecureFileTransferClient ftpClient) throws FTPException, MalformedURLException, IOException
    {
        if (protocol.equals("ftp"))
            ftpClient.setProtocol(Protocol.FTP);
        else if (protocol.equals("ftps") || protocol.equals("ftpes") || protocol.equals("ftpse"))
            ftpClient.setProtocol(Protocol.FTPS_EXPLICIT);
        else if (protocol.equals("ftpis") || protocol.equals("ftpsi"))
            ftpClient.setProtocol(Protocol.FTPS_IMPLICIT);
        else if (protocol.equals("sftp"))
            ftpClient.setProtocol(Protocol.SFTP);
        else
            throw new MalformedURLException("Unsupported protocol: " + url.getProtocol());
        
        // setProtocol has already passed checkConnection(false), which works only because the
        // freshly built client has not connected yet.
        FileTransferClient.prepareURLTransfer(url, ftpClient);
    }

    private static String extractUrlScheme(String urlText) throws MalformedURLException
    {
        int firstColonIndex = urlText.indexOf(':');
        
        if (firstColonIndex < 0)
            throw new MalformedURLException("No protocol specified");
        
        return urlText.substring(0, firstColonIndex);
    }

    private static String rewriteSchemeAsFtp(String urlText) throws MalformedURLException
    {
        int firstColonIndex = urlText.indexOf(':');
        
        if (firstColonIndex < 0)
            throw new MalformedURLException("No protocol specified");
        
        return "ftp" + urlText.substring(firstColonIndex);
    }
    
    public String getRemoteHost()
    {
        return masterContext.getRemoteHost();
    }

    public void setRemoteHost(String remoteHost) throws FTPException
    {
        // Connection parameters are frozen once connected; this throws if a connection is already
        // open.
        checkConnection(false);
        masterContext.setRemoteHost(remoteHost);
    }

    public Protocol getProtocol()
    {
        return masterContext.getProtocol();
    }

    public void setProtocol(Protocol protocol) throws FTPException
    {
        checkConnection(false);
        masterContext.setProtocol(protocol);
    }

    /**
     * Returns the same instance that the constructor passed to masterContext.setProxySettings, not
     * a fresh object.
     */
    public ProxySettings getProxySettings()
    {
        return this.proxySettings;
    }

    public int getTimeout()
    {
        return masterContext.getTimeout();
    }

    public void setTimeout(int timeout) throws FTPException
    {
        checkConnection(false);
        masterContext.setTimeout(timeout);
    }

    public int getNetworkBufferSize()
    {
        return masterContext.getNetworkBufferSize();
    }

    /**
     * Like the other guarded setters, this rejects changes after connect, so buffer size must be
     * chosen beforehand.
     */
    public void setNetworkBufferSize(int currentNetworkBufferSize) throws FTPException
    {
        checkConnection(false);
        masterContext.setNetworkBufferSize(currentNetworkBufferSize);
    }
    
    public int getRemotePort()
    {
        return masterContext.getRemotePort();
    }

    public void setRemotePort(int remotePort) throws FTPException
    {
        checkConnection(false);
        masterContext.setRemotePort(remotePort);
    }

    /**
     * Unlike the host and credential setters, this has no checkConnection guard, so the content
     * type can be changed while connected; the same holds for content detection, transfer rate,
     * integrity check, compression and changeIntoPathDirectory below.
     */
    public void setContentType(FTPTransferType type) throws IOException, FTPException
    {
        masterContext.setContentType(type);
    }
    
    public FTPTransferType getContentType()
    {
        return this.masterContext.getContentType();
    }
    
    public void setDetectContentType(boolean detectBinaryOrASCII)
    {
        this.masterContext.setDetectContentType(detectBinaryOrASCII);
    }
    
    public boolean isDetectContentType()
    {
        return this.masterContext.getDetectContentType();
    }

    public void setUserName(String userName) throws FTPException
    {
        checkConnection(false);
        masterContext.setUserName(userName);
    }

    public String getPassword()
    {
        return masterContext.getPassword();
    }

    public void setPassword(String password) throws FTPException
    {
        checkConnection(false);
        masterContext.setPassword(password);
    }
    
    public String getUserName()
    {
        return masterContext.getUserName();
    }

    public void setMaxTransferRate(int maxBytesPerSecondTransferSpeed)
    {
        this.masterContext.setMaxTransferRate(maxBytesPerSecondTransferSpeed);
    }

    public int getMaxTransferRate()
    {
        return this.masterContext.getMaxTransferRate();
    }

    public boolean isTransferIntegrityCheck()
    {
        return masterContext.isTransferIntegrityCheck();
    }

    public void setTransferIntegrityCheck(boolean transferIntegrityCheck)
    {
        masterContext.setTransferIntegrityCheck(transferIntegrityCheck);
    }
    
    public boolean isCompressionPreferred()
    {
        return masterContext.isCompressionPreferred();
    }
    
    public void setCompressionPreferred(boolean compressionPreferred)
    {
        masterContext.setCompressionPreferred(compressionPreferred);
    }

    public AdvancedFTPSettings getAdvancedFTPSettings()
    {
        return this.advancedFTPSettings;
    }

    public AdvancedGeneralSettings getAdvancedSettings()
    {
        return advancedSettings;
    }

    public AdvancedSSLSettings getAdvancedSSLSettings()
    {
        return this.advancedSSLSettings;
    }

    public AdvancedSSHSettings getAdvancedSSHSettings()
    {
        return this.advancedSSHSettings;
    }

    public MultipleTransferSettings getMultipleTransferSettings()
    {
        return this.multiSettings;
    }

    public boolean changeIntoPathDirectory()
    {
        return this.masterContext.changeIntoPathDirectory();
    }

    public void setChangeIntoPathDirectory(boolean value)
    {
        this.masterContext.setChangeIntoPathDirectory(value);
    }
    
    public boolean isServerValidationEnabled()
    {
        return this.masterContext.isServerValidationEnabled();
    }

    /**
     * Synchronized on this client and guarded by checkConnection(false), so it throws once a
     * connection exists.
     */
    public synchronized void setServerValidationEnabled(boolean enforced) throws FTPException
    {
        checkConnection(false);
        this.masterContext.setServerValidationEnabled(enforced);
    }

    public boolean isKeepAliveEnabled()
    {
        return this.masterContext.isKeepAliveEnabled();
    }

    public synchronized void setKeepAliveEnabled(boolean value) throws FTPException
    {
        checkConnection(false);
        this.masterContext.setKeepAliveEnabled(value);
    }
    
    /**
     * Loads the certificate source first and enables validation only afterwards, so if loading
     * throws, the enabled flag keeps its previous value; it also throws if already connected.
     */
    public void loadSSLServerValidation(String certificatePath) throws FileNotFoundException, IOException, FTPException
    {
        checkConnection(false);
        this.masterContext.loadSSLServerValidation(certificatePath);
        this.masterContext.setServerValidationEnabled(true);
    }
    
    /**
     * Uses the same order as the SSL variant: the known-hosts data is loaded, and validation is
     * switched on only when loading succeeds.
     */
    public void loadSSHServerValidation(String knownHosts) throws FileNotFoundException, IOException, FTPException
    {
        checkConnection(false);
        this.masterContext.loadSSHServerValidation(knownHosts);
        this.masterContext.setServerValidationEnabled(true);
    }
    
    public boolean isConnected()
    {
        return this.masterContext.isConnected();
    }
    
    public String getInitialRemoteDirectory()
    {
        return masterContext.getInitialRemoteDirectory();
    }

    public void setInitialRemoteDirectory(String value) throws FTPException
    {
        checkConnection(false);
        masterContext.setInitialRemoteDirectory(value);
    }

    /**
     * Reflects the value that changeDirectory and changeToParentDirectory write back into the
     * context after each completes.
     */
    public String getRemoteDirectory()
    {
        return this.masterContext.getRemoteDirectory();
    }

    /**
     * Keeps the listener in a field and also hands it to asyncImpl, which is where transfer events
     * are raised.
     */
    public void setEventListener(EventListener eventListener)
    {
        this.eventListener = eventListener;
        this.asyncImpl.setEventListener(eventListener);
    }

    public FileStatistics getStatistics()
    {
        return this.asyncImpl.getStatistics();
    }

    /**
     * Every synchronous operation below follows this pattern: start the async call with null for
     * the leading argument and the trailing callback arguments, then call endAsync on the returned
     * result. Here endAsync returns nothing, and any failure it raises reaches the caller as
     * FTPException or IOException.
     */
    public void connect() throws FTPException, IOException
    {
        this.asyncImpl.connectAsync(null, null, null).endAsync();
    }

    public String executeCommand(String command) throws FTPException, IOException
    {
        return this.asyncImpl.executeCommandAsync(null, command, null, null).endAsync();
    }

    public FTPReply getLastReply()
    {
        return this.asyncImpl.getLastReply();
    }

    public String getSystemType() throws FTPException, IOException
    {
        return this.asyncImpl.getSystemTypeAsync(null, null, null).endAsync();
    }

    /**
     * Lists the empty path without full path names by delegating to the two-argument overload.
     */
    public String[] directoryNameList() throws FTPException, IOException
    {
        return directoryNameList("", false);
    }
    
    /**
     * takeFullPathName is passed straight through to asyncImpl; the returned array is whatever
     * endAsync yields.
     */
    public String[] directoryNameList(String remoteDirectoryPath, boolean takeFullPathName) throws FTPException, IOException
    {
        return this.asyncImpl.directoryNameListAsync(null, remoteDirectoryPath, takeFullPathName, null, null).endAsync();
    }
    
    public FTPFile[] directoryList() throws FTPException, IOException, ParseException
    {
        return directoryList("");
    }

    /**
     * Entries go to the callback instead of being returned; endAsync is still called, so the
     * method does not return until that result has been ended.
     */
    public void directoryList(String remoteDirectoryPath, DirectoryListCallback callback) throws FTPException, IOException
    {
        this.asyncImpl.directoryListAsync(null, remoteDirectoryPath, callback, null, null).endAsync();
    }
    
    public FTPFile[] directoryList(String remoteDirectoryPath) throws FTPException, IOException
    {
        return this.asyncImpl.directoryListAsync(null, remoteDirectoryPath, null, null).endAsync();
    }

    public byte[] downloadByteArray(String remoteFileName) throws FTPException, IOException
    {
        return this.asyncImpl.downloadByteArrayAsync(null, remoteFileName, null, null).endAsync();
    }

    public void downloadFile(String localFileName, String remoteFileName) throws FTPException, IOException
    {
        downloadFile(localFileName, remoteFileName, WriteMode.OVERWRITE);
    }

    /**
     * A cancelled download does not return normally: after endAsync, the isCancelled check turns
     * cancellation into FTPTransferCancelledException, so callers can tell it apart from success.
     */
    public void downloadFile(String localFileName, String remoteFileName, WriteMode writeMode) throws FTPException, IOException
    {
        DownloadFileResult result = this.asyncImpl.downloadFileAsync(null, localFileName, remoteFileName, writeMode, null, null);
        result.endAsync();
        
        if (result.isCancelled())
            throw new FTPTransferCancelledException();
    }
    
    /**
     * Starts the download and returns its input stream without calling endAsync here. Any
     * Throwable raised while getting the stream is rethrown as FTPException that carries only the
     * original message, so its type and stack trace are not kept.
     */
    public FileTransferInputStream downloadStream(String remoteFileName) throws FTPException, IOException
    {
        DownloadStreamResult downloadResult = this.asyncImpl.downloadStreamAsync(null, remoteFileName, null, null);
        try
        {
        return downloadResult.getInputStream();
        }
        catch(Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }
    
    /**
     * Creates a new client for this single URL and connects it, then wraps the stream together
     * with that client instead of disconnecting here, since the transfer keeps going after this
     * method returns. Only the URL path is used as the remote name; host and credentials reach the
     * client through prepareURLTransfer.
     */
    public static FileTransferInputStream downloadURLStream(String url) throws MalformedURLException, IOException, FTPException
    {
        String protocol = extractUrlScheme(url);
        URL aURL = new URL(rewriteSchemeAsFtp(url));
        SecureFileTransferClient client = new SecureFileTransferClient();
        applyUrlProtocol(protocol, aURL, client);
        client.connect();
        return new ClientBoundInputStream(client.downloadStream(aURL.getPath()), client);
    }
    
    /**
     * connect is called outside the try block, so disconnect in the finally block runs only after
     * a connection was made; a failed download still disconnects before the exception reaches the
     * caller.
     */
    public static void downloadURLFile(String localFileName, String url) throws MalformedURLException, IOException, FTPException
    {
        String protocol = extractUrlScheme(url);
        URL aURL = new URL(rewriteSchemeAsFtp(url));
        SecureFileTransferClient client = new SecureFileTransferClient();
        applyUrlProtocol(protocol, aURL, client);
        client.connect();
        try
        {
            client.downloadFile(localFileName, aURL.getPath());
        }
        finally
        {
            client.disconnect();
        }
    }

    public String uploadFile(String localFileName, String remoteFileName) throws FTPException, IOException
    {
        return uploadFile(localFileName, remoteFileName, WriteMode.OVERWRITE);
    }
    
    /**
     * Returns the remote file name reported by the result, which may differ from the name passed
     * in depending on the write mode. A cancelled upload throws FTPTransferCancelledException
     * instead of returning a name.
     */
    public String uploadFile(String localFileName, String remoteFileName, WriteMode writeMode) throws FTPException, IOException
    {
        UploadFileResult result = this.asyncImpl.uploadFileAsync(null, localFileName, remoteFileName, writeMode, null, null);
        result.endAsync();
        
        if (result.isCancelled())
            throw new FTPTransferCancelledException();

        return result.getRemoteFileName();
    }

    /**
     * Mirrors uploadFile for an in-memory array: it ends the async call, turns cancellation into
     * FTPTransferCancelledException, and otherwise returns the reported remote name.
     */
    public String uploadByteArray(byte[] byteArray, String remoteFileName, WriteMode writeMode) throws FTPException, IOException
    {
        UploadByteArrayResult result = this.asyncImpl.uploadByteArrayAsync(null, byteArray, remoteFileName, writeMode, null, null);
        result.endAsync();
        
        if (result.isCancelled())
            throw new FTPTransferCancelledException();

        return result.getRemoteFileName();
    }

    /**
     * Always uses WriteMode.OVERWRITE. A Throwable raised while getting the output stream becomes
     * FTPException with only its message kept.
     */
    public FileTransferOutputStream uploadStream(String remoteFileName) throws FTPException
    {
        UploadStreamResult uploadResult = this.asyncImpl.uploadStreamAsync(null, remoteFileName, WriteMode.OVERWRITE, null, null);
        try
        {
            return uploadResult.getOutputStream();
        }
        catch (Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }
    
    /**
     * Same as the one-argument overload except that the caller chooses the write mode.
     */
    public FileTransferOutputStream uploadStream(String remoteFileName, WriteMode writeMode) throws FTPException
    {
        UploadStreamResult uploadResult = this.asyncImpl.uploadStreamAsync(null, remoteFileName, writeMode, null, null);
        try
        {
            return uploadResult.getOutputStream();
        }
        catch (Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }

    /**
     * The connected client is wrapped together with the returned stream and is not disconnected
     * here, because data is still to be written after this method returns.
     */
    public static FileTransferOutputStream uploadURLStream(String url) throws MalformedURLException, IOException, FTPException
    {
        String protocol = extractUrlScheme(url);
        URL aURL = new URL(rewriteSchemeAsFtp(url));
        SecureFileTransferClient client = new SecureFileTransferClient();
        applyUrlProtocol(protocol, aURL, client);
        client.connect();
        FileTransferOutputStream os = client.uploadStream(aURL.getPath());
        return new ClientBoundOutputStream(os, client);
    }
    
    /**
     * As with downloadURLFile, disconnect in the finally block runs once connect has returned,
     * whether or not the upload itself succeeds.
     */
    public static void uploadURLFile(String localFileName, String url) throws MalformedURLException, IOException, FTPException
    {
        String protocol = extractUrlScheme(url);
        URL aURL = new URL(rewriteSchemeAsFtp(url));
        SecureFileTransferClient client = new SecureFileTransferClient();
        applyUrlProtocol(protocol, aURL, client);
        client.connect();
        try
        {
            client.uploadFile(localFileName, aURL.getPath());
        }
        finally
        {
            client.disconnect();
        }
    }

    /**
     * The size is read from the result object after endAsync, not from endAsync's return value.
     */
    public long getSize(String remoteFileName) throws FTPException, IOException
    {
        SizeResult result = this.asyncImpl.getSizeAsync(null, remoteFileName, null, null);
        result.endAsync();
        return result.getSize();
    }

    public Date getModifiedTime(String remoteFileName) throws FTPException, IOException
    {
        return this.asyncImpl.getModifiedTimeAsync(null, remoteFileName, null, null).endAsync();
    }

    /**
     * Synchronized on this client, as are setPermissions and the two validation and keep-alive
     * setters; the remaining operations here are not.
     */
    public synchronized void setModifiedTime(String remoteFileName, Date modTime) throws FTPException, IOException
    {
        this.asyncImpl.setModifiedTimeAsync(null, remoteFileName, modTime, null, null).endAsync();
    }

    /**
     * accessFlags is passed to asyncImpl without any check here.
     */
    public synchronized void setPermissions(String remoteFileName, int accessFlags) throws FTPException, IOException
    {
        this.asyncImpl.setPermissionsAsync(null, remoteFileName, accessFlags, null, null).endAsync();
    }

    /**
     * Like getSize, the answer is read from the result after endAsync has been called on it.
     */
    public boolean exists(String remoteFileName) throws FTPException, IOException
    {
        ExistsResult result = this.asyncImpl.existsAsync(null, remoteFileName, null, null);
        result.endAsync();
        return result.exists();
    }

    /**
     * Checks for a directory through its own async call, separate from the file check in exists.
     */
    public boolean existsDirectory(String remoteDirectoryName) throws FTPException, IOException
    {
        ExistsResult result = this.asyncImpl.existsDirectoryAsync(null, remoteDirectoryName, null, null);
        result.endAsync();
        return result.exists();
    }

    public void deleteFile(String remoteFileName) throws FTPException, IOException
    {
        this.asyncImpl.deleteFileAsync(null, remoteFileName, null, null).endAsync();
    }

    /**
     * Four overloads select files either by wildcard or by FileFilter, with or without an explicit
     * directory and a recursion flag; each one ends its async call before returning.
     */
    public void deleteMultipleFiles(String wildcardPattern) throws FTPException, IOException
    {
        this.asyncImpl.deleteMultipleFilesAsync(null, wildcardPattern, null, null).endAsync();
    }

    public void deleteMultipleFiles(java.io.FileFilter custom) throws FTPException, IOException
    {
        this.asyncImpl.deleteMultipleFilesAsync(null, custom, null, null).endAsync();
    }
    
    public void deleteMultipleFiles(String remoteDirectoryPath, String wildcardPattern, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.deleteMultipleFilesAsync(null, remoteDirectoryPath, wildcardPattern, recurseSubFolders, null, null).endAsync();
    }

    public void deleteMultipleFiles(String remoteDirectoryPath, java.io.FileFilter custom, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.deleteMultipleFilesAsync(null, remoteDirectoryPath, custom, recurseSubFolders, null, null).endAsync();
    }
    
    public void rename(String remoteFileName, String newFileName) throws FTPException, IOException
    {
        this.asyncImpl.renameAsync(null, remoteFileName, newFileName, null, null).endAsync();
    }

    /**
     * After endAsync, the directory reported by the result is written into masterContext, which is
     * what getRemoteDirectory then returns; skipping this step would leave the stored directory
     * out of date.
     */
    public void changeDirectory(String remoteDirectoryPath) throws FTPException, IOException
    {
        ChangeDirectoryResult result = this.asyncImpl.changeDirectoryAsync(null, remoteDirectoryPath, null, null); 
        result.endAsync();
        masterContext.setRemoteDirectory(result.getRemoteDirectory());
    }

    /**
     * Updates the stored remote directory from the result in the same way as changeDirectory.
     */
    public void changeToParentDirectory() throws FTPException, IOException
    {
        ChangeDirectoryResult result = this.asyncImpl.changeToParentDirectoryAsync(null, null, null); 
        result.endAsync();
        masterContext.setRemoteDirectory(result.getRemoteDirectory());
    }

    public void createDirectory(String remoteDirectoryPath) throws FTPException, IOException
    {
        this.asyncImpl.createDirectoryAsync(null, remoteDirectoryPath, null, null).endAsync();
    }

    public void deleteDirectory(String remoteDirectoryPath) throws FTPException, IOException
    {
        this.asyncImpl.deleteDirectoryAsync(null, remoteDirectoryPath, null, null).endAsync();
    }

    /**
     * The recursive flag goes to a separate async overload; the one-argument form above does not
     * pass it.
     */
    public void deleteDirectory(String remoteDirectoryPath, boolean recursive) throws FTPException, IOException
    {
        this.asyncImpl.deleteDirectoryAsync(null, remoteDirectoryPath, recursive, null, null).endAsync();
    }

    /**
     * Like the downloadMultiple group below, the four overloads differ only in whether files are
     * chosen by FileFilter or wildcard and whether a remote directory and recursion are given.
     */
    public void uploadMultiple(String localDirectoryPath, FileFilter custom) throws FTPException, IOException
    {
        this.asyncImpl.uploadMultipleAsync(null, localDirectoryPath, custom, null, null).endAsync();
    }
    
    public void uploadMultiple(String localDirectoryPath, String wildcardPattern) throws FTPException, IOException
    {
        this.asyncImpl.uploadMultipleAsync(null, localDirectoryPath, wildcardPattern, null, null).endAsync();
    }
    
    public void uploadMultiple(String localDirectoryPath, String remoteDirectoryPath, String wildcardPattern, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.uploadMultipleAsync(null, localDirectoryPath, remoteDirectoryPath, wildcardPattern, recurseSubFolders, null, null).endAsync();
    }

    public void uploadMultiple(String localDirectoryPath, String remoteDirectoryPath, FileFilter custom, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.uploadMultipleAsync(null, localDirectoryPath, remoteDirectoryPath, custom, recurseSubFolders, null, null).endAsync();
    }
    
    public void downloadMultiple(String localDirectoryPath, java.io.FileFilter custom) throws FTPException, IOException
    {
        this.asyncImpl.downloadMultipleAsync(null, localDirectoryPath, custom, null, null).endAsync();
    }
    
    public void downloadMultiple(String localDirectoryPath, String wildcardPattern) throws FTPException, IOException
    {
        this.asyncImpl.downloadMultipleAsync(null, localDirectoryPath, wildcardPattern, null, null).endAsync();
    }
    
    public void downloadMultiple(String localDirectoryPath, String remoteDirectoryPath, String wildcardPattern, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.downloadMultipleAsync(null, localDirectoryPath, remoteDirectoryPath, wildcardPattern, recurseSubFolders, null, null).endAsync();
    }

    public void downloadMultiple(String localDirectoryPath, String remoteDirectoryPath, FileFilter custom, boolean recurseSubFolders) throws FTPException, IOException
    {
        this.asyncImpl.downloadMultipleAsync(null, localDirectoryPath, remoteDirectoryPath, custom, recurseSubFolders, null, null).endAsync();
    }

    /**
     * Passes false for the immediate flag; use the boolean overload to force an immediate
     * disconnect.
     */
    public void disconnect() throws FTPException, IOException
    {
        this.asyncImpl.disconnectAsync(null, false, null, null).endAsync();
    }
    
    public void disconnect(boolean enforceImmediateDisconnect) throws FTPException, IOException
    {
        this.asyncImpl.disconnectAsync(null, enforceImmediateDisconnect, null, null).endAsync();
    }
    
    /**
     * The listener is registered with asyncImpl only; this class keeps no reference to it.
     */
    public void addErrorListener(ErrorListener listener)
    {
        this.asyncImpl.addErrorListener(listener);
    }
    
    
    /**
     * Forwards the flag unchanged to asyncImpl.shutdown; finalize is the caller here, passing
     * true.
     */
    protected void shutdown(boolean forcePerimterNow) 
    {
        this.asyncImpl.shutdown(forcePerimterNow);
    }

    /**
     * Runs when the object is finalized by the garbage collector and forces shutdown of asyncImpl
     * with true, so a client that was never disconnected still has its implementation shut down.
     */
    @Override
    public void finalize()
    {
        this.shutdown(true);
    }
    
    /**
     * Forwards to asyncImpl; a transfer that ends up cancelled surfaces in downloadFile,
     * uploadFile and uploadByteArray as FTPTransferCancelledException.
     */
    public void cancelAllTransfers()
    {
        this.asyncImpl.cancelAllTransfers();
    }
}
