package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.j2ssh.FileTransferProgress;

/**
 *  Implementation of FileTransferProgress interface to 
 *  pass progress onto user.
 *
 *
 */
class ProgressTracker implements FileTransferProgress
{

	/** the progress monitor */
	private FTPProgressMonitor monitor;
	
	/** at what point should monitor callback occur */
	private long threshold = 65535L;
	
	/** the byte count when the monitor was last called */
	private long lastReported = 0;
	
	/** the last update number of bytes transferred */
	private long lastBytes = 0;
	
	/** flag denoting a cancelled transfer */
	private boolean cancelled = false;
	
	/**
	 * @return user monitor
	 */
	public FTPProgressMonitor getMonitor() {
		return monitor;
	}
	
	/**
	 * @param monitor, user's callback class
	 */
	public void setMonitor(FTPProgressMonitor monitor) {
		this.monitor = monitor;
	}
	
	/**
	 * @return long
	 */
	public long getThreshold() {
		return threshold;
	}
	
	/**
	 * @param treshold number of bytes between monitor callbacks
	 */
	public void setThreshold(long treshold) {
		this.threshold = treshold;
	}
	
	/**
	 *  When the transfer begins
	 *
	 *@param  bytesTotal  Expected number of bytes
	 *@param  remoteFile  The remote path and file of this download
	 */
	public void started(long bytesTotal, String remoteFile) {
		// reset the counters
		lastReported = 0;
	}
	
	/**
	 * Has the transfer been cancelled?
	 * 
	 * @return boolean
	 */
	public synchronized boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Cancel the transfer
	 */
	public synchronized void cancel() {
		cancelled = true;
	}
	
	/**
	 * Prepare for another transfer
	 */
	public synchronized void unCancel() {
		cancelled = false;
	}

	/**
	 * progress
	 * 
	 * @param bytesSoFar
	 */
	public void progressed(long bytesSoFar) {
		
		lastBytes = bytesSoFar;
		
		// only report once the threshold has been reached since the last report
		long unreported = bytesSoFar - lastReported;
		if (monitor != null && (unreported >= threshold)) {
			monitor.bytesTransferred(bytesSoFar);
			lastReported = bytesSoFar;
		}
	}
	
	/**
	 * completed
	 */
	public void completed() {
		
		// always report the final byte count
		if (monitor != null) {
			monitor.bytesTransferred(lastBytes);
		}
		
		// reset for next transfer
		lastReported = 0;
	}
}
