package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.async.AsyncEventListener;
import com.enterprisedt.net.ftp.async.RemoteFileResult;
import com.enterprisedt.util.debug.Logger;

import java.util.Vector;

/**
 * Overrides {@link Task} to provide additional support for 
 * single file transfer tasks.
 *
 */
public abstract class SingleTransferTask extends Task implements FTPProgressMonitorEx {
    
    /**
     * Logger
     */
    private static Logger logger 
        = Logger.getLogger("SingleTransferTask");

    /**
     * List of progress monitors
     */
    protected Vector monitors = new Vector();

    /**
     * The time of the last transfer notification (a transfer of bytes)
     */
    protected long lastNotifyTime = 0;

    /**
     * The result object that collects all the async
     * progress notifications and make them available
     * to the user through {@link RemoteFileResult}
     */
    protected RemoteFileResult result;
    

    /**
     * Constructor
     */
    SingleTransferTask(FTPTaskProcessor processor, RemoteFileResult r, 
    		TaskType taskType) {
        super(processor, taskType, r);
        this.result = r;
    }

    /**
     * Add a progress monitor to this task
     * 
     * @param m
     */
    public void addProgressMonitor(AsyncEventListener m) {
        monitors.addElement(m);
    }

    /**
     * Clear all progress monitors.
     */
    public void clearProgressMonitors() {
        monitors.removeAllElements();
    }

    /**
     * @return list of this task's progress monitors
     */
    protected Vector getMonitors() {
    	return monitors;
    }
    
    /**
     * Registers this task as the progress monitor on the FTP client
     *
     */
    protected void setupProgressMonitoring(long minTransferNotifyPeriod) {
    	
        // setup progress monitoring
        connection.getClient().setProgressMonitorEx(this);
        
        // tell the FTP client how often to notify
        connection.getClient().setMonitorInterval(minTransferNotifyPeriod);
    }
    
    
    /********************************************************
     * Callbacks for receiving notifications of events from 
     * the FTP client
     */
    
    /**
     * Indicates a transfer has started
     * 
     * @param direction UPLOAD or DOWNLOAD
     * @param remoteFile   the name of the remote file involved in the transfer
     */
    public void transferStarted(TransferDirection direction, String remoteFile) {
        lastNotifyTime = System.currentTimeMillis();
        
        // notify monitors
        for (int i=0;i<monitors.size();i++) {
            ((AsyncEventListener)monitors.elementAt(i)).onTransferStarted(result);
        }
        
        // notify connection listener
        if (connection.getListener() != null) {
	        if (direction.equals(TransferDirection.DOWNLOAD))
	        	connection.getListener().downloadStarted(
			            connection.getClient().getId(), remoteFile);
	        else
	        	connection.getListener().uploadStarted(
			            connection.getClient().getId(), remoteFile);
        }
    }

    /**
     * Indicates a transfer is complete
     * 
     * @param direction UPLOAD or DOWNLOAD
     * @param remoteFile   the name of the remote file involved in the transfer
     */
    public void transferComplete(TransferDirection direction, String remoteFile) {
        // notify monitors
        for (int i=0;i<monitors.size();i++) {
            ((AsyncEventListener)monitors.elementAt(i)).onTransferCompleted(result);
        }
        
        // notify connection listener
        if (connection.getListener() != null) {
	        if (direction.equals(TransferDirection.DOWNLOAD))
	        	connection.getListener().downloadCompleted(
			            connection.getClient().getId(), remoteFile);
	        else
	        	connection.getListener().uploadCompleted(
			            connection.getClient().getId(), remoteFile);
        }
    }

    /**
     * Indicates some bytes have been transferred
     * 
     * @param count cumulative number of bytes transferred
     */
    public void bytesTransferred(long count) {
        long now = System.currentTimeMillis();
        if ((now - lastNotifyTime) >= result.getMinTransferNotifyPeriod()) {
            
            lastNotifyTime = now;
            
            // notify monitors
            for (int i=0;i<monitors.size();i++) {
                ((AsyncEventListener)monitors.elementAt(i)).onTransferredBytes(result, count);
            }
            
            // notify connection listener
            if (connection.getListener() != null) {
            	connection.getListener().bytesTransferred(
		                connection.getClient().getId(), result.getRemoteFileName(), 
		                count);
            }
        }
    }

    
    /**
     * Cancel the operation. This will attempt to cancel any transfer
     * that may currently be running.
     * 
     * If the task has not been started yet, it is discarded. If it is
     * running, the FTP client is asked to cancel the transfer, which
     * cannot be guaranteed to succeed.
     * 
     * @return true if this cancel prevented the task even having an attempt to run
     */
    @Override
    public synchronized boolean cancel() {
        
        TaskState state = getState();
        logger.debug("cancel called for task id=" + getId() + ",state=" + state.getState());
        
        // pending transfer means the transfer has not yet been started
        if (state.equals(TaskState.PENDING_STATE)) { 
            logger.debug("Discarding task");
            setState(TaskState.DISCARDED_STATE);
            return true;
        }
        
        // attempt to cancel if running
        else if (state.equals(TaskState.RUNNING_STATE)) {

            setState(TaskState.INTERRUPTED_STATE);
            if (connection.getClient() != null) {
                logger.debug("Interrupting transfer");
                connection.getClient().cancelTransfer();
            }
            
            // not certain if discarded
            return false;
        }
        
        // transfer is done, so we can't cancel it
        else 
            return false;
    }
    

}
