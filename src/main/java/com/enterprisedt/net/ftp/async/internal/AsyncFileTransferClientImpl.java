package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.AsyncFileTransferClient;
import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FileStatistics;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.async.CreateDirectoryResult;
import com.enterprisedt.net.ftp.async.DeleteDirectoryResult;
import com.enterprisedt.net.ftp.async.DeleteFileResult;
import com.enterprisedt.net.ftp.async.DeleteMultipleFilesResult;
import com.enterprisedt.net.ftp.async.DirectoryListCallbackResult;
import com.enterprisedt.net.ftp.async.DirectoryListResult;
import com.enterprisedt.net.ftp.async.DirectoryNameListResult;
import com.enterprisedt.net.ftp.async.DisconnectResult;
import com.enterprisedt.net.ftp.async.DownloadByteArrayResult;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.async.DownloadMultipleResult;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.async.ExecuteCommandResult;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.async.GetSystemTypeResult;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;
import com.enterprisedt.net.ftp.async.PermissionsResult;
import com.enterprisedt.net.ftp.async.RenameResult;
import com.enterprisedt.net.ftp.async.SizeResult;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;
import com.enterprisedt.net.ftp.async.UploadFileResult;
import com.enterprisedt.net.ftp.async.UploadMultipleResult;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.util.debug.Logger;

import java.io.FileFilter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Default implementation of asynchronous file transfer
 * client. The FTP operation methods are implemented in this
 * class and submitted to the underlying task processor
 * instance.
 *
 */
public class AsyncFileTransferClientImpl implements TaskCallback {
    /** logging category */
    private static Logger log = Logger.getLogger("AsyncFileTransferClientImpl");
    
    /** contains the shared connections */
    private FTPConnectionPool connectionPool;
    
    /** transfer context */
    private SecureConnectionContext context;
    
    /** FTP task processor */
    private FTPTaskProcessor taskProcessor;
    
    /** holds the pending tasks */
    private HashMap pendingTasks = new HashMap();
    
    /** holds the global disconnect callback */
    private AsyncCallback.Disconnect disconnectCallback;
    
    /**
     * Flag indicating whether or not to persist threads
     * after disconnect is sent. Persistent threads allow
     * the client to reconnect and transfer files asynchronously.
     */
    private boolean persistentThreads = false;
    
    /**
     * Construct a new asynchronous client specifying the initial
     * and maximum pool sizes.
     * 
     * @param masterContext The transfer or 'master' context.
     * @param initialPoolSize The initial pool size
     * @param maxPoolSize The maximum pool size
     */
    public AsyncFileTransferClientImpl(SecureConnectionContext masterContext,
                                   int initialPoolSize,
                                   int maxPoolSize) {
        super();
        
        this.context = masterContext;
        
         this.connectionPool =
            new FTPConnectionPool(masterContext, initialPoolSize, maxPoolSize);
        
        this.taskProcessor =
            new FTPTaskProcessor(connectionPool.getMaxPoolSize() + 1,
                             connectionPool, masterContext);
    }

    /**
     * Construct a new asynchronous client using default
     * initial and maximum pool sizes.
     * 
     * @param masterContext The transfer or 'master' context.
     */
    public AsyncFileTransferClientImpl(SecureConnectionContext masterContext) {      
        super();
        
        this.context = masterContext;
        
        this.connectionPool =
           new FTPConnectionPool(masterContext);
        
        this.taskProcessor =
            new FTPTaskProcessor(connectionPool.getMaxPoolSize() + 1,
                             connectionPool, masterContext);
    }

    /**
     * Specify that threads should not be disposed of when
     * the disconnect operation returns. This allows client
     * code to reconnect and perform file transfers in parallel.
     */
    public void setPersistentThreads() {
        this.persistentThreads = true;
        
        // explicitly start
        this.taskProcessor.start();
    }

    /**
     * Make sure the connection state is correct prior to
     * invoking any file transfer operation.
     * 
     * @param connected Flag indicating whether or not connected to server.
     * @throws FTPException
     */
    private void ensureConnectionState(boolean connected) 
        throws FTPException
    {
        // connection state must be correct
        if (connected && !isConnected()) {
            throw new FTPException("The file transfer client has " +
                                        "not yet connected to the server.  " +
                                        "The requested action cannot be " +
                                        "performed until after a connection " +
                                        "has been established.");
        }
        else if (!connected && isConnected()) {
            throw new FTPException("The file transfer client has already been " +
                                        "connected to the server.  " +
                                        "The requested action must be " +
                                        "performed before a connection " +
                                        "is established.");
        }
    }

    /**
     * Check that the protocol is supported.
     * 
     * @param protocol
     * @param supported
     * @throws FTPException
     */
    private void checkProtocolSupported(Protocol protocol, Protocol supported) 
        throws FTPException
    {
        if (!protocol.equals(supported)) {
            throw new FTPException(protocol.toString() + " does not support " +
                                        "this operation");
        }
    }
    
    /**
     * Get the connected state of the client
     * 
     * @return connected state (according to the master context)
     */
    public synchronized boolean isConnected() {
        return context.isConnected();
    }
    
    /**
     * Get the applicable context associated with this client.
     * 
     * @return SecureConnectionContext
     */
    public SecureConnectionContext getApplicableContext() {
        return taskProcessor.getApplicableContext();
    }
    
    /**
     * Set the event listener to be notified when
     * a new connection is created by the client.
     * 
     * @param listener
     */
    public void setEventListener(EventListener listener) {
        connectionPool.setListener(listener);
    }
    
    /**
     * Get the current statistics for client.
     * 
     * @return The statistics for the client.
     */
    public FileStatistics getStatistics() {
        return connectionPool.getStatistics();
    }
    
    /**
     * Get FTP reply for last operation performed.
     * 
     * @return   the FTPReply object
     */
    public FTPReply getLastReply() {
        return taskProcessor.getLastReply();
    }

    /**
     * Add a listener to receive notification of errors occurring
     * in task processor.
     * 
     * @param listener
     */
    public void addErrorListener(ErrorListener listener) {
        taskProcessor.addErrorListener(listener);
    }
    
    /**
     * Shutdown this client. If interrupt is true, this
     * call will perform an immediate shutdown.
     * 
     * @param interrupt
     */
    public void shutdown(boolean interrupt) {
        // tell task processor thread to shutdown
        taskProcessor.shutdown(interrupt);
        connectionPool.shutdown(interrupt);
    }
    
    /**
     * Connect asynchronously to an FTP server.
     * 
     * @param callback
     * @param tag
     */
    public ConnectResult connectAsync(AsyncFileTransferClient client,
                           AsyncCallback.Connect callback,
                           Object tag) 
        throws FTPException
    {
        ensureConnectionState(false);
       
        // ensure task processor is started
        if (taskProcessor.isShutdown()) {
            taskProcessor.start();
        }
        
        // create the connect result
        ConnectResult result = new ConnectResult();
        result.setTag(tag);
        result.setClient(client);
        
        int initialPoolSize = connectionPool.getInitialPoolSize();
        InternalConnectCallback internalCallback = 
            new InternalConnectCallback(taskProcessor, 
                                        initialPoolSize,
                                        taskProcessor.getApplicableContext(),
                                        callback, 
                                        result);
        // add the tasks for processing to the queue
        ConnectTask task;
        ConnectResult taskResult;
        for (int i = 0; i < initialPoolSize; i++) {
            // create task and new result object
            taskResult = new ConnectResult();
            task = createConnectTask(taskProcessor.getApplicableContext(),
                                     taskResult, 
                                     internalCallback);

            // associate task with result
            result.addTask(task);
            
            // add task to the queue
            taskProcessor.addTask(task);
        }
        
        return result;
    }

    /**
     * Create connect task specific to underlying protocol.
     * 
     * @param context
     * @param result
     * @param callback
     * @return ConnectTask
     */
    private ConnectTask createConnectTask(SecureConnectionContext context,
                                          ConnectResult result, 
                                          AsyncCallback.Connect callback) {
        ConnectTask task = null;
        Protocol protocol = context.getProtocol();
        if (protocol.equals(Protocol.FTP)) {
            task = new ConnectFTPTask(this.taskProcessor, 
                                      result, 
                                      callback);
        }
        else if (protocol.equals(Protocol.SFTP)) {
            task = new ConnectSFTPTask(this.taskProcessor, 
                                      result, 
                                      callback);
        }
        else if (protocol.equals(Protocol.FTPS_EXPLICIT)) {
            task = new ConnectFTPSETask(this.taskProcessor, 
                                        result, 
                                        callback);
        }
        else if (protocol.equals(Protocol.FTPS_IMPLICIT)) {
            task = new ConnectFTPSITask(this.taskProcessor, 
                                        result, 
                                        callback);
        }
        
        if (task != null) {
            task.setContext(context);
            return task;
        }
        else {
            throw new RuntimeException("Unknown protocol: " + protocol.toString());
        }
    }
    
    /**
     * Execute a custom FTP command.
     * 
     * @param command The FTP command, possibly including parameters
     * @param callback ExecuteCommand callback to fire on completion of 
     * operation
     * @param tag User tag associated with the operation within the callback
     */
    public ExecuteCommandResult executeCommandAsync(AsyncFileTransferClient client,
                                                    String command,
                                                    AsyncCallback.ExecuteCommand callback,
                                                    Object tag)
        throws FTPException 
    {
        ensureConnectionState(true);

        ExecuteCommandResult result = new ExecuteCommandResult(command);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        taskProcessor.addTask(new ExecuteCommandTask(this.taskProcessor, 
                                                     result, 
                                                     callback));
        return result;
    }

    /**
     * Get the system type asynchronously.
     * 
     * @param   callback GetSystemType callback to fire on completion
     * @param   tag   User tag associated with the operation within the callback
     */
    public GetSystemTypeResult getSystemTypeAsync(AsyncFileTransferClient client,
                                                  AsyncCallback.GetSystemType callback, 
                                                  Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        GetSystemTypeResult result = new GetSystemTypeResult();
        result.setTag(tag);
        result.setClient(client);

        //add tasks to queue
        this.taskProcessor.addTask(new GetSystemTypeTask(this.taskProcessor, 
                                                         result,
                                                         callback));
        return result;
    }

    /**
     * Get name only listing of files in a particular directory.
     * 
     * @param   serverDirectory name of the server directory
     * @param   isLongListing whether a long listing is requested
     * @param callback DirectoryNameList callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DirectoryNameListResult directoryNameListAsync(AsyncFileTransferClient client,
                                                          String serverDirectory, 
                                                          boolean isLongListing,
                                                          AsyncCallback.DirectoryNameList callback, 
                                                          Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        DirectoryNameListResult result = new DirectoryNameListResult(serverDirectory, isLongListing);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DirectoryNameListTask(this.taskProcessor, 
                                                             result, 
                                                             callback));
        return result;
    }

    /**
     * Get directory listing of specified directory. <p>
     * 
     * The string values supplied to the DirectoryListCallback will be in the 
     * format that is returned by the server that you connect to.<p>
     * 
     * @param serverDirectory name of server directory
     * @param lister a class that implements the DirectoryListCallback interface
     * @param   callback DirectoryListCallback callback to fire on completion
     * @param tag User tag associated with the operation within the callback
     */
    public DirectoryListCallbackResult directoryListAsync(AsyncFileTransferClient client,
                                                          String serverDirectory, 
                                                          DirectoryListCallback lister,
                                                          com.enterprisedt.net.ftp.async.AsyncCallback.DirectoryListCallback callback, 
                                                          Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        DirectoryListCallbackResult result = new DirectoryListCallbackResult(serverDirectory);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DirectoryListCallbackTask(this.taskProcessor, 
                                                                 lister,
                                                                 result, 
                                                                 callback));
        return result;
    }
    
    /**
     * Get directory listing for specified directory or file.<p>
     * 
     * Parse result before use - format depends on the FTP server.<p>
     * 
     * @param   serverDirectory name of server directory/file     
     * @param   callback DirectoryList callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DirectoryListResult directoryListAsync(AsyncFileTransferClient client,
                                                  String serverDirectory, 
                                                  AsyncCallback.DirectoryList callback,
                                                  Object tag)
       throws FTPException
    {
        ensureConnectionState(true);
        
        DirectoryListResult result = new DirectoryListResult(serverDirectory);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DirectoryListTask(this.taskProcessor, 
                                                         result, 
                                                         callback));
        return result;
    }

    /**
     * Download a file asynchronously as a byte array.
     * 
     * @param remoteFileName name of server file
     * @param callback DownloadByteArray callback to fire on completion
     * @param tag User tag associated with the operation within the callback         
     */
    public DownloadByteArrayResult downloadByteArrayAsync(AsyncFileTransferClient client,
                                                          String remoteFileName, 
                                                          AsyncCallback.DownloadByteArray callback, 
                                                          Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        DownloadByteArrayResult result = new DownloadByteArrayResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());

        // create task and set up with callback
        Task task = new DownloadByteArrayTask(this.taskProcessor, 
                                              result, 
                                              callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);        

        // add to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }
    
    /**
     * Download file asynchronously from the FTP server.
     * 
     * @param localFileName name of local file
     * @param remoteFileName name of server file
     * @param mode the write mode; APPEND is not supported
     * @param callback DownloadFile callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DownloadFileResult downloadFileAsync(AsyncFileTransferClient client,
                                                String localFileName, 
                                                String remoteFileName, 
                                                WriteMode mode,
                                                AsyncCallback.DownloadFile callback,
                                                Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        // append not supported
        if (mode.equals(WriteMode.APPEND)) {
            throw new FTPException("Append not supported for downloads");
        }
        
        DownloadFileResult result = new DownloadFileResult(localFileName, remoteFileName, mode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // create task and set up with callback
        Task task = new DownloadFileTask(this.taskProcessor, result, callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);

        // add to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }

    /**
     * Download asynchronously from the FTP server to a stream.
     * 
     * @param remoteFileName name of server file
     * @param callback DownloadStream callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DownloadStreamResult downloadStreamAsync(AsyncFileTransferClient client,
                                                    String remoteFileName, 
                                                    AsyncCallback.DownloadStream callback, 
                                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        DownloadStreamResult result = new DownloadStreamResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // create task and set up with callback
        Task task = new DownloadStreamTask(this.taskProcessor, result, callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);

        // add to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }

    /**
     * Upload file asynchronously to the FTP server.
     * 
     * @param localFileName name of local file
     * @param remoteFileName name of server file
     * @param writeMode The write mode from WriteMode e.g. RESUME
     * @param callback UploadFile callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public UploadFileResult uploadFileAsync(AsyncFileTransferClient client, 
                                            String localFileName, 
                                            String remoteFileName, 
                                            WriteMode writeMode,
                                            AsyncCallback.UploadFile callback,
                                            Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        // create result
        UploadFileResult result = new UploadFileResult(localFileName, remoteFileName, writeMode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());

        // create task and set up with callback
        Task task = new UploadFileTask(this.taskProcessor,
                                       result,
                                       callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);

        // add tasks to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }

    /**
     * Upload a byte array to file on the FTP server.
     * 
     * @param bytes byte array containing data
     * @param remoteFileName name of server file
     * @param uploadMode the write mode; RESUME is not supported
     * @param callback UploadByteArray callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public UploadByteArrayResult uploadByteArrayAsync(AsyncFileTransferClient client,
                                                      byte[] bytes, 
                                                      String remoteFileName, 
                                                      WriteMode uploadMode,
                                                      AsyncCallback.UploadByteArray callback,
                                                      Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        // resume not supported
        if (uploadMode.equals(WriteMode.RESUME)) {
            throw new FTPException("Resume not supported for byte array uploads");
        }
        UploadByteArrayResult result = new UploadByteArrayResult(bytes, remoteFileName, uploadMode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // create task and set up with callback
        Task task = new UploadByteArrayTask(this.taskProcessor, result, callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);

        // add to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }
    
    /**
     * Upload data from a stream to file on the FTP server.
     * 
     * @param remoteFileName name of server file
     * @param uploadMode the write mode; RESUME is not supported
     * @param callback UploadStream callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public UploadStreamResult uploadStreamAsync(AsyncFileTransferClient client,
                                                String remoteFileName, 
                                                WriteMode uploadMode,
                                                AsyncCallback.UploadStream callback,
                                                Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        // resume not supported
        if (uploadMode.equals(WriteMode.RESUME)) {
            throw new FTPException("Resume not supported for stream uploads");
        }

        UploadStreamResult result = new UploadStreamResult(remoteFileName, uploadMode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // create task and set up with callback
        Task task = new UploadStreamTask(this.taskProcessor, result, callback);
        task.setTaskCallback(this);
        pendingTasks.put(new Integer(task.getId()), task);

        // add to queue
        this.taskProcessor.addTask(task);
        
        return result;
    }
    
    /**
     * Get file size information for the specified remote file
     * asynchronously.
     * 
     * @param remoteFileName name of server file
     * @param callback Size callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public SizeResult getSizeAsync(AsyncFileTransferClient client,
                                   String remoteFileName, 
                                   AsyncCallback.Size callback, 
                                   Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        SizeResult result = new SizeResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);
        
        // add to queue
        this.taskProcessor.addTask(new SizeTask(this.taskProcessor, result, callback));
        
        return result;
        
    }
    
    /**
     * Get the last-modified time for a specified remote file asynchronously.
     * 
     * @param remoteFileName name of server file
     * @param callback GetModifiedTime callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public ModifiedTimeResult getModifiedTimeAsync(AsyncFileTransferClient client,
                                                   String remoteFileName,
                                                   AsyncCallback.GetModifiedTime callback, 
                                                   Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        ModifiedTimeResult result = new ModifiedTimeResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new GetModifiedTimeTask(this.taskProcessor, result, callback));

        return result;
    }
       
    /**
     * Sets the last-modified time for a specified remote file asynchronously.
     * 
     * @param remoteFileName name of server file
     * @param modifiedTime new modified time
     * @param callback SetModifiedTime callback to fire on completion
     * @param tag User tag associated with the operation within the callback         
     */
    public ModifiedTimeResult setModifiedTimeAsync(AsyncFileTransferClient client,
                                                   String remoteFileName, 
                                                   Date modifiedTime,  
                                                   AsyncCallback.SetModifiedTime callback, 
                                                   Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        ModifiedTimeResult result = new ModifiedTimeResult(remoteFileName);
        result.setModifiedTime(modifiedTime);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new SetModifiedTimeTask(this.taskProcessor, 
                                                        result, 
                                                        callback));
        return result;
    }
    
    /**
     * Sets file or directory permissions asynchronously.
     * This is supported by the SFTP protocol only.
     * 
     * @param remotePath name of server file
     * @param permissions bitmask of new permissions
     * @param callback SetPermissions callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     * @throws FTPException
     */    
    public PermissionsResult setPermissionsAsync(AsyncFileTransferClient client, 
                                                 String remotePath, 
                                                 int permissions,
                                                 AsyncCallback.SetPermissions callback,
                                                 Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        checkProtocolSupported(this.context.getProtocol(), Protocol.SFTP);
        
        PermissionsResult result = new PermissionsResult(remotePath);
        result.setPermissions(permissions);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new SetPermissionsTask(this.taskProcessor, 
                                                       result, 
                                                       callback));
        return result;
    }
    
    /**
     * Determine asynchronously if a file exists in the remote
     * file system.
     * 
     * @param remoteFileName
     * @param callback Exists callback to fire on completion
     * @param tag a user tag
     */
    public ExistsResult existsAsync(AsyncFileTransferClient client, 
                                    String remoteFileName, 
                                    AsyncCallback.Exists callback,
                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);        

        ExistsResult result = new ExistsResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new ExistsTask(this.taskProcessor, result, callback));
        
        return result;
    }
    
    /**
     * Determine asynchronously if a directory exists in the remote
     * file system.
     * 
     * @param remoteDir
     * @param callback Exists callback to fire on completion
     * @param tag a user tag
     */
    public ExistsResult existsDirectoryAsync(AsyncFileTransferClient client, 
                                             String remoteDir, 
                                             AsyncCallback.Exists callback,
                                             Object tag)
        throws FTPException
    {
        ensureConnectionState(true);        

        ExistsResult result = new ExistsResult(remoteDir);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new ExistsDirectoryTask(this.taskProcessor, result, callback));
        
        return result;
    }
    
    /**
     * Delete file on the FTP server asynchronously.
     * 
     * @param remoteFileName name of server file
     * @param callback DeleteFile callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DeleteFileResult deleteFileAsync(AsyncFileTransferClient client, 
                                            String remoteFileName, 
                                            AsyncCallback.DeleteFile callback,
                                            Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteFileResult result = new DeleteFileResult(remoteFileName);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DeleteFileTask(this.taskProcessor, result, callback));
        
        return result;
    }
    
    /**
     * Deletes multiple files asynchronously from the FTP server that
     * match the supplied file filter.
     * 
     * @param   filter file filter
     * @param   callback DeleteMultipleFiles callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public DeleteMultipleFilesResult deleteMultipleFilesAsync(AsyncFileTransferClient client, 
                                                              FileFilter filter, 
                                                              AsyncCallback.DeleteMultipleFiles callback,
                                                              Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteMultipleFilesResult result = new DeleteMultipleFilesResult(filter);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DeleteMultipleFilesTask(this.taskProcessor, 
                                                            result, 
                                                            callback));
        return result;
    }
    
    /**
     * Deletes multiple files asynchronously from the FTP server that
     * match the supplied wildcard.
     * 
     * @param   wildcard the wildcard, e.g. *.txt
     * @param   callback DeleteMultipleFiles callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DeleteMultipleFilesResult deleteMultipleFilesAsync(AsyncFileTransferClient client, 
                                                              String wildcard, 
                                                              AsyncCallback.DeleteMultipleFiles callback,
                                                              Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteMultipleFilesResult result = new DeleteMultipleFilesResult(wildcard);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DeleteMultipleFilesTask(this.taskProcessor, 
                                                               result, 
                                                               callback));
        return result;
    }
    
    /**
     * Deletes multiple files from the FTP server that match the supplied wildcard.
     * An optional recursive flag can be set to indicate sub folders should be
     * included during the file search.
     * 
     * @param   remoteDirectory the directory to delete files in
     * @param   wildcard the wildcard, e.g. *.txt
     * @param   recursive recurse into subdirectories
     * @param   callback DeleteMultipleFiles callback to fire on completion
     * @param tag User tag associated with the operation within the callback      
     */
    public DeleteMultipleFilesResult deleteMultipleFilesAsync(AsyncFileTransferClient client, 
                                                              String remoteDirectory, 
                                                              String wildcard, 
                                                              boolean recursive, 
                                                              AsyncCallback.DeleteMultipleFiles callback,
                                                              Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteMultipleFilesResult result = 
            new DeleteMultipleFilesResult(remoteDirectory, wildcard, recursive);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DeleteMultipleFilesTask(this.taskProcessor, 
                                                            result, 
                                                            callback));
        return result;
    }

    /**
     * Deletes multiple files from the FTP server that match the supplied file filter.
     * An optional recursive flag can be set to indicate sub folders should be
     * included during the file search.
     * 
     * @param   remoteDirectory the directory to delete files in
     * @param   filter file filter
     * @param   recursive recurse into subdirectories
     * @param   callback DeleteMultipleFiles callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public DeleteMultipleFilesResult deleteMultipleFilesAsync(AsyncFileTransferClient client,
                                                              String remoteDirectory, 
                                                              FileFilter filter, 
                                                              boolean recursive, 
                                                              AsyncCallback.DeleteMultipleFiles callback,
                                                              Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteMultipleFilesResult result = 
            new DeleteMultipleFilesResult(remoteDirectory, filter, recursive);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new DeleteMultipleFilesTask(this.taskProcessor, 
                                                            result, 
                                                            callback));
        return result;
    }

    /**
     * Renames files or directories on the FTP server.
     * 
     * @param renameFromName name of a file or directory on the FTP server
     * @param renameToName new name for the file or directory
     * @param callback Rename callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public RenameResult renameAsync(AsyncFileTransferClient client, 
                                    String renameFromName, 
                                    String renameToName, 
                                    AsyncCallback.Rename callback,
                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        RenameResult result = new RenameResult(renameFromName, renameToName);
        result.setTag(tag);
        result.setClient(client);

        // add to queue
        this.taskProcessor.addTask(new RenameTask(this.taskProcessor, 
                                               result, 
                                               callback));
        return result;
    }

    /**
     * Change working directory asynchronously.
     * 
     * @param newDir name of directory  (can be "..")
     * @param callback ChangeDirectory callback to fire on completion
     * @param tag User tag associated with the operation within the callback       
     */
    public ChangeDirectoryResult changeDirectoryAsync(AsyncFileTransferClient client, 
                                                      String newDir, 
                                                      AsyncCallback.ChangeDirectory callback,
                                                      Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        ChangeDirectoryResult result = new ChangeDirectoryResult(newDir);
        result.setTag(tag);
        result.setClient(client);

        // add to queue, noting whether the caller is a task thread
        this.taskProcessor.addTask(new ChangeDirectoryTask(this.taskProcessor, 
                                                           result,
                                                           callback, 
                                                           this.taskProcessor.inTaskThread()));
        return result;
        
    }
    
    /**
     * Change into parent directory of current working dir.
     * 
     * @param callback ChangeDirectory callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public ChangeDirectoryResult changeToParentDirectoryAsync(AsyncFileTransferClient client, 
                                                              AsyncCallback.ChangeDirectory callback,
                                                              Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        ChangeDirectoryResult result = new ChangeDirectoryResult("..");
        result.setTag(tag);
        result.setClient(client);

        // add to queue, noting whether the caller is a task thread
        this.taskProcessor.addTask(new ChangeDirectoryTask(this.taskProcessor, 
                                                           result, 
                                                           callback, 
                                                           this.taskProcessor.inTaskThread()));
        return result;
    }
    
    /**
     * Create new directory asynchronously.
     * 
     * @param newDir name of directory
     * @param callback CreateDirectory callback to fire on completion
     * @param tag User tag associated with the operation within the callback     
     */
    public CreateDirectoryResult createDirectoryAsync(AsyncFileTransferClient client, 
                                                      String newDir, 
                                                      AsyncCallback.CreateDirectory callback,
                                                      Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        CreateDirectoryResult result = new CreateDirectoryResult(newDir);
        result.setTag(tag);
        result.setClient(client);

        // add to task queue
        this.taskProcessor.addTask(new CreateDirectoryTask(this.taskProcessor, 
                                                           result, 
                                                           callback));
        return result;
    }

    /**
     * Delete directory asynchronously.
     * 
     * @param oldDir   name of directory to delete
     * @param callback DeleteDirectory callback to fire on completion
     * @param tag User tag associated with the operation within the callback
     */
    public DeleteDirectoryResult deleteDirectoryAsync(AsyncFileTransferClient client, 
                                                      String oldDir, 
                                                      AsyncCallback.DeleteDirectory callback,
                                                      Object tag)
        throws FTPException
    {
        ensureConnectionState(true);

        DeleteDirectoryResult result = new DeleteDirectoryResult(oldDir);
        result.setTag(tag);
        result.setClient(client);
        
        // add to task queue
        this.taskProcessor.addTask(new DeleteDirectoryTask(this.taskProcessor, 
                                                           result, 
                                                           callback));
        return result;
    }
    
    /**
     * Delete directory asynchronously and recursively (optional).
     * 
     * @param oldDir  name of directory to delete
     * @param callback DeleteDirectory callback to fire on completion
     * @param recursive recursively delete files
     * @param tag User tag associated with the operation within the callback
     */
    public DeleteDirectoryResult deleteDirectoryAsync(AsyncFileTransferClient client, 
                                                      String oldDir, 
                                                      boolean recursive,
                                                      AsyncCallback.DeleteDirectory callback,
                                                      Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DeleteDirectoryResult result = new DeleteDirectoryResult(oldDir, recursive);
        result.setTag(tag);
        result.setClient(client);
        
        // add to task queue
        this.taskProcessor.addTask(new DeleteDirectoryTask(this.taskProcessor, 
                                                           result, 
                                                           callback));
        return result;
    }
    
    /**
     * Upload multiple files to server from the specified local directory
     * asynchronously.  The files are not uploaded recursively and the 
     * supplied filter files the files to include from the local directory.
     * 
     * @param localDir name of local directory containing the files
     * @param filter indicates the files to include    
     * @param callback UploadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */    
    public UploadMultipleResult uploadMultipleAsync(AsyncFileTransferClient client,
                                                    String localDir,
                                                    FileFilter filter,
                                                    AsyncCallback.UploadMultiple callback,
                                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
                
        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, null, filter, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());

        // add to queue
        this.taskProcessor.addTask(new UploadMultipleTask(this.taskProcessor, 
                                                       result, 
                                                       callback));
        return result;
    }
        
    /**
     * Upload multiple files to server from the specified local directory
     * asynchronously.  The files are not uploaded recursively and the 
     * supplied pattern indicate the files to include from
     * the local directory.
     * 
     * @param localDir name of local directory containing the files
     * @param wildcard file pattern
     * @param callback UploadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */    
    public UploadMultipleResult uploadMultipleAsync(AsyncFileTransferClient client,
                                                    String localDir,
                                                    String wildcard,
                                                    AsyncCallback.UploadMultiple callback,
                                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);                

        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, null, wildcard, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());

        // add to queue
        this.taskProcessor.addTask(new UploadMultipleTask(this.taskProcessor, 
                                                       result, 
                                                       callback));
        return result;
    }

    /**
     * Upload multiple files to server asynchronously and optionally recursively.
     * The files are uploaded from the specified local directory to the remote
     * directory and the supplied pattern indicate the files to include from
     * the local directory.
     * 
     * @param localDir name of local directory containing the files
     * @param remoteDir name of remote directory
     * @param wildcard file pattern
     * @param recurse upload recursively (true) or not (false)
     * @param callback UploadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */
    public UploadMultipleResult uploadMultipleAsync(AsyncFileTransferClient client,
                                                    String localDir,
                                                    String remoteDir,
                                                    String wildcard,
                                                    boolean recurse,
                                                    AsyncCallback.UploadMultiple callback,
                                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, remoteDir, wildcard, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new UploadMultipleTask(this.taskProcessor, 
                                                       result, 
                                                       callback));
        return result;
    }
    
    /**
     * Upload multiple files to server asynchronously and optionally recursively.
     * The files are uploaded from the specified local directory to the remote
     * directory and the supplied filter files the files to include from
     * the local directory.
     * 
     * @param localDir name of local directory containing the files
     * @param remoteDir name of remote directory 
     * @param filter file filter
     * @param recurse upload recursively (true) or not (false)
     * @param callback UploadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */
    public UploadMultipleResult uploadMultipleAsync(AsyncFileTransferClient client,
                                                    String localDir,
                                                    String remoteDir,
                                                    FileFilter filter,
                                                    boolean recurse,
                                                    AsyncCallback.UploadMultiple callback,
                                                    Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
                
        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, remoteDir, filter, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new UploadMultipleTask(this.taskProcessor, 
                                                       result, 
                                                       callback));
        return result;
    }

    /**
     * Download multiple files to server from the specified remote directory
     * asynchronously.  The files are not downloaded recursively and the 
     * supplied filter files the files to include from the remote directory.
     * The files are downloaded to the specified local directory.
     * 
     * @param localDir name of local directory
     * @param filter indicates the files to include    
     * @param callback DownloadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */    
    public DownloadMultipleResult downloadMultipleAsync(AsyncFileTransferClient client,
                                                        String localDir,
                                                        FileFilter filter,
                                                        AsyncCallback.DownloadMultiple callback,
                                                        Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DownloadMultipleResult result = 
            new DownloadMultipleResult(localDir, null, filter, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new DownloadMultipleTask(this.taskProcessor, 
                                                         result, 
                                                         callback));
        return result;
    }
        
    /**
     * Download multiple files to server from the specified remote directory
     * asynchronously.  The files are not downloaded recursively and the 
     * supplied pattern filters the files from the remote directory.
     * The files are downloaded to the specified local directory.
     * 
     * @param localDir name of local directory
     * @param wildcard file pattern
     * @param callback DownloadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */    
    public DownloadMultipleResult downloadMultipleAsync(AsyncFileTransferClient client,
                                                        String localDir,
                                                        String wildcard,
                                                        AsyncCallback.DownloadMultiple callback,
                                                        Object tag)
        throws FTPException
    {
        ensureConnectionState(true);        
        
        DownloadMultipleResult result = 
            new DownloadMultipleResult(localDir, null, wildcard, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new DownloadMultipleTask(this.taskProcessor, 
                                                         result, 
                                                         callback));
        return result;
        
    }

    /**
     * Download multiple files from server asynchronously and optionally 
     * recursively. The files are downloaded from the specified remote directory to the 
     * local directory and the supplied pattern indicate the files to include from
     * the remote directory.
     * 
     * @param localDir name of local directory containing the files
     * @param remoteDir name of remote directory
     * @param wildcard file pattern
     * @param recurse download recursively (true) or not (false)
     * @param callback DownloadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */
    public DownloadMultipleResult downloadMultipleAsync(AsyncFileTransferClient client,
                                                        String localDir,
                                                        String remoteDir,
                                                        String wildcard,
                                                        boolean recurse,
                                                        AsyncCallback.DownloadMultiple callback,
                                                        Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DownloadMultipleResult result = 
            new DownloadMultipleResult(localDir, remoteDir, wildcard, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new DownloadMultipleTask(this.taskProcessor, 
                                                         result, 
                                                         callback));
        return result;
    }
    
    /**
     * Download multiple files from server asynchronously and optionally 
     * recursively. The files are downloaded from the specified remote directory to the 
     * local directory and the supplied filter indicate the files to include from
     * the remote directory.
     * 
     * @param localDir name of local directory containing the files
     * @param remoteDir name of remote directory
     * @param filter file filter
     * @param recurse download recursively (true) or not (false)
     * @param callback DownloadMultiple callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */
    public DownloadMultipleResult downloadMultipleAsync(AsyncFileTransferClient client,
                                                        String localDir,
                                                        String remoteDir,
                                                        FileFilter filter,
                                                        boolean recurse,
                                                        AsyncCallback.DownloadMultiple callback,
                                                        Object tag)
        throws FTPException
    {
        ensureConnectionState(true);
        
        DownloadMultipleResult result = 
            new DownloadMultipleResult(localDir, remoteDir, filter, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(this.context.getTransferNotifyInterval());
        
        // add to queue
        this.taskProcessor.addTask(new DownloadMultipleTask(this.taskProcessor, 
                                                         result, 
                                                         callback));
        return result;
    }
    
    /**
     * Set disconnect global callback. This callback is passed on to the
     * task processor.
     * 
     * @param callback
     */
    public void setDisconnectCallback(AsyncCallback.Disconnect callback) {
        this.disconnectCallback = callback;
        this.taskProcessor.setDisconnectCallback(callback);
    }

   /**
     * Get the current user-registered disconnect callback.
     * 
     * @return disconnection callback for this reference
     */
    public AsyncCallback.Disconnect getDisconnectCallback() {
        return this.disconnectCallback;
    }
    
    /**
     * Disconnect asynchronously specifying whether or not
     * it should do an immediate disconnect.
     * 
     * @param immediate
     * @param callback Disconnect callback to fire on completion
     * @param tag User tag associated with the operation within the callback 
     */
    public DisconnectResult disconnectAsync(AsyncFileTransferClient client,
                                            boolean immediate, 
                                            AsyncCallback.Disconnect callback, 
                                            Object tag)        
    {
        DisconnectResult result = new DisconnectResult(immediate);
        result.setTag(tag);
        result.setClient(client);
        
        if (isConnected()) {
            // add to internal task queue
            this.taskProcessor.addTask(new DisconnectTask(this.taskProcessor, 
                                                          this.persistentThreads,
                                                          result, 
                                                          callback));
        }
        else {
            result.notifyComplete();
            result.setAlreadyDisconnected(true);
            result.setSuccessful(true);
        }
        
        return result;
    }
    
    /**
     * Cancel all pending transfers.
     */
    public void cancelAllTransfers() {
        synchronized (this.pendingTasks) {
            log.debug("Cancelling " + this.pendingTasks.size() + 
                          " transfer(s)");
            
            // cancel all active file transfers
            Task task;
            for (Iterator it = pendingTasks.values().iterator(); 
                it.hasNext();) {
                task = (Task)it.next();
                log.debug("Cancelling transfer task (id=" + task.getId() + ")");
                task.cancel();
            }
        
            // clear list
            pendingTasks.clear();
        }
    }
    
    /**
     * Receive notification of a task completed event and
     * remove the task from the pending tasks.
     * 
     * @param task The completed task.
     */
    public void onComplete(Task task) {
        synchronized (this.pendingTasks) {
            this.pendingTasks.remove(new Integer(task.getId()));
        }
    }
}
