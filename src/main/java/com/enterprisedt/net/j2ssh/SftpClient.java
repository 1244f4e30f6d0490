package com.enterprisedt.net.j2ssh;

import com.enterprisedt.cryptix.util.core.Hex;
import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferCancelledException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import com.enterprisedt.net.j2ssh.io.IOUtil;
import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import com.enterprisedt.net.j2ssh.sftp.DirectoryListCallback;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import com.enterprisedt.net.j2ssh.sftp.SftpFileInputStream;
import com.enterprisedt.net.j2ssh.sftp.SftpFileOutputStream;
import com.enterprisedt.net.j2ssh.sftp.SftpSubsystemClient;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class SftpClient {
	
	private static Logger log = Logger.getLogger("SftpClient");
	
	//	 EOL constants
    /** Local line separator */
    public static byte[] LINE_SEPARATOR = System.getProperty("line.separator").getBytes();

    /** ASCII carriage return character */
    public static final byte CARRIAGE_RETURN = 0x0d;
    
    /** ASCII line feed character */
    public static final byte LINE_FEED = 0x0a;
    
    /** FTP line separator (CR LF) */
    public static final byte[] FTP_LINE_SEPARATOR = { CARRIAGE_RETURN, LINE_FEED };
    
    /** Indicates that permissions should not be changed on a new remote file */
	public final static int DISABLE_CHMOD_AFTER_PUT = 0x1;
	
	/** Indicates that class should not wait for channel close ack */
	public final static int DISABLE_WAIT_FOR_CHANNEL_CLOSE = 0x2;
	
	
	/** Indicates that permissions should not be changed on a new remote directory */
	public final static int DISABLE_CHMOD_AFTER_CREATE_DIR = 0x4;
    

	SftpSubsystemClient sftpClient;
	String remoteWorkingDir;
	String localWorkingDir;
	public static int DEFAULT_BLOCKSIZE = 65535;
  	private int blockSize = DEFAULT_BLOCKSIZE;

  	private int configFlags = 0; // configuration flags
  	private long serverResponseTimeout = 0; // max server response time (msecs)
  	
  	int umask = 0022;
  	int defaultPermissions = 0777;
  	
	private FTPTransferType transferType = FTPTransferType.ASCII;
	
	private String remoteEol = String.valueOf((char) LINE_FEED);
	
	private BandwidthThrottler bandwidthThrottler = null;
	private boolean parallelMode = true;
	private boolean checkDirReadableForChDir = true;

	/** If true, this class will try to lock files before uploading
	 *	and/or downloading. Defaults to true */
	private boolean fileLocking = true;
	
	/**
	 * Creates a new SftpClient object.
	 * 
	 * @param ssh
	 * 	SshClient object
	 * @throws IOException
	 * @throws FTPException 
	 */
	SftpClient(SshClient ssh, String sftpSubsystemPath, 
				int maxPacketSize, int configFlags, 
				ChannelEventListener l) 
			throws IOException, FTPException {
		if(ssh.isConnected()) {
			this.configFlags = configFlags;
			log.debug("Opening SFTP channel (maxpacketsize=" + maxPacketSize + ")");
			sftpClient = ssh.openSftpChannel(sftpSubsystemPath, maxPacketSize, l);
			remoteWorkingDir = sftpClient.getDefaultDirectory();
			localWorkingDir = System.getProperty("user.dir");
		} else {
			throw new IOException("SshClient is not connected");
		}				
	}

	/**
	 * Set control socket encoding. Valid encodings are dependent on the JVM being used
	 * 
	 * @param encoding 
	 * @throws FTPException
	 */
	public void setControlEncoding(String encoding) throws FTPException {				
		sftpClient.setControlEncoding(encoding);
	}
	
	public boolean isParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(boolean parallelWriteMode) {
		this.parallelMode = parallelWriteMode;
	}

	public boolean checkDirReadableForChDir() {
		return checkDirReadableForChDir;
	}

	public void setCheckDirReadableForChDir(boolean checkDirReadableForChDir) {
		this.checkDirReadableForChDir = checkDirReadableForChDir;
	}

	/**
	 * Enable or disable locking of local files during downloads
	 * 
	 * @param lockingEnabled true to try to lock local files
	 */
	public void setFileLockingEnabled(boolean lockingEnabled) {
		this.fileLocking = lockingEnabled;
	}

	/**
	 * @return whether file locking is enabled in this class
	 * @see setFileLockingEnabled()
	 */
	public boolean getFileLockingEnabled() {
		return fileLocking;
	}

	/**
	   * Set the remote EOL for ASCII transfers as a Java escaped string e.g. \r\n
	   * 
	   * @param remoteEOL remote EOL string as a Java escaped String e.g. \r\n
	   */
	  public void setRemoteEOL(String remoteEOL)
	  {
		log.debug("Setting remote EOL to be '" + Hex.toString(remoteEOL.getBytes()) + "'");  
		this.remoteEol = remoteEOL;  
	  }
  
  
	/**
	 * Set the timeout for the client to wait for a server response
	 * 
	 * @param timeout timeout in milliseconds (<= 0 means no timeout)
	 */
	public void setServerResponseTimeout(long timeout) {
		serverResponseTimeout = timeout;
		sftpClient.setServerResponseTimeout(timeout);
	}
  
	/**
	 * Set maximum transfer rate for transfers in bytes per second. If set <= 0,
	 * no throttling is performed
	 * 
	 * @param threshold maximum bytes per second
	 */
	public void setMaxTransferRate(int threshold) {
		if(threshold <= 0) {
			bandwidthThrottler = null;
			log.debug("No limit now set on transfers");
		}
		else {
			if(bandwidthThrottler == null) {
				bandwidthThrottler = new BandwidthThrottler(threshold);
			}
			else {
				bandwidthThrottler.setThreshold(threshold);
			}
		}
	}
  
	/**
	 * Return the maximum transfer rate for transfers in bytes per second.
	 * 
	 * @return the maximum transfer in rate bytes per second (-1 means no 
	 * maximum rate)
	 */
	public int getMaxTransferRate() {
		if(bandwidthThrottler != null) {
			return bandwidthThrottler.getThreshold();
		} else {
			return -1;
		}
	}
    
    /**
     * Set the umask used for newly created files and directories
     * 
     * @param umask the new umask
     * @return the previous umask
     */
    public int umask(int umask) {
    	int previous = this.umask;
    	this.umask = umask;
    	return previous;
    }

    /**
     * 	Set the type of transfers
     *  Valid transfer types are BINARY and ASCII.
     *  <br>
     *  Defaults to ASCII
     * @param transferType  BINARY or ASCII
     */
    public void setType(FTPTransferType transferType) {
		this.transferType = transferType;
    }
    /**
     * Change the current directory on the server.
     * @param dir the directory to change to
     */
    public void cd(String dir) throws IOException, FTPException {
    	
    	log.debug("cd(" + dir + ")");
    	
    	String resolvedPath;
    	
    	if(dir.equals("")) {
    		resolvedPath = ".";	
    	} else {
    		resolvedPath = resolveRemotePath(dir);    		
    	}
    	
    	String actualDir;
    	if (this.checkDirReadableForChDir) {
    		SftpFile file = sftpClient.openDirectory(resolvedPath);

    		actualDir = file.getAbsolutePath();
    		log.debug("cd(actual=" + actualDir + ")");
    		sftpClient.closeHandle(file.getHandle());
    	} else {    		
    		actualDir = sftpClient.getAbsolutePath(resolvedPath);
	    	FileAttributes attrs = sftpClient.getAttributes(actualDir);
	    	if(!attrs.isDirectory()) {
	    		String msg = "Not a directory: " + actualDir;
	    		log.debug(msg);
	    		throw new FTPException(msg);
	    	}
	    	log.debug("cd(actual=" + actualDir + ")");
    	}    	
    	remoteWorkingDir = actualDir;
    }

    
    /**
     * Creates a <code>File</code> object for a local file, using
     * the local working directory if possible.
     * 
     * @param localFilePath
     * @return the resolved local file
     * @throws IOException
     */
    private File resolveLocalFile(String localFilePath) throws IOException {
    	
    	File localFile = new File(localFilePath);
		
		// if an absolute path was not specified, combine with the local
		// working directory
		if (!localFile.isAbsolute() && !localFilePath.startsWith("/")) {
			localFile = new File(localWorkingDir, localFilePath);  				
		}
    	return localFile;
    }
    
    /**
     * Resolves path on remote filesystem, taking into account
     * already specified remote working directory and whether
     * the supplied path is absolute.
     * @param path relative or absolute path
     * @return resolved path
     */
    private String resolveRemotePath(String path) throws IOException {
    	        		
		// make sure the connection is still up
		checkConnected();
    	
    	String resolved = path;
    	
    	// 	if an absolute path was specified, use it, otherwise combine it
    	// 	with the remote working directory
		if(!path.startsWith("/")) {
			String separator = remoteWorkingDir.endsWith("/") ? "" : "/";
			resolved = remoteWorkingDir + separator + path;
		}
		
		// fix up paths that end in '/.'
		if (resolved.endsWith("/.")) {
			if (resolved.equals("/.")) {
				resolved = "/";
			} else {
				resolved = resolved.substring(0, resolved.length() - 2);				
			}
		}
		
		return resolved;
    }
    
	/**
	 * Throws an SshException if the SftpClient is closed
	 * 
	 * @throws SshException
	 */
	private void checkConnected() throws SshException {	
		if(sftpClient.isClosed()) {
			throw new SshException("The SFTP connection has been closed");
		}
	}
    
    /**
     * Create a directory on the server
     * @param path full or relative path to the directory to create
     */
    public void mkdir(String path) throws IOException, FTPException {
    	String resolved = resolveRemotePath(path);
		sftpClient.makeDirectory(resolved);
		if((configFlags & DISABLE_CHMOD_AFTER_CREATE_DIR) == 0) {
			chmod(defaultPermissions & ~umask, resolved);
		}	    	
    }

    /**
     * Creates directories, including any necessary but nonexistent
     * parent directories. This is the same as mkdir -p.
     * 
     * @param path full or relative path to directory
     * @throws IOException
     * @throws FTPException
     */
    public void mkdirs(String path) throws IOException, FTPException {
    	StringTokenizer st = new StringTokenizer(path, "/");
    	String previous = path.startsWith("/") ? "/" : "";
    	while (st.hasMoreElements()) {
    		String dir = previous + (String) st.nextElement();
			try {
				stat(dir);			
			} catch (FTPException e) {
				mkdir(dir);			
			}
			previous = dir + "/";
    	}
    }

    /**
     * Return the present working directory on the server
     * @return The working directory
     */
    public String pwd() {
    	return remoteWorkingDir;    	
    }

    /**
     * List the contents of the current remote working directory
     * @return list of SftpFile objects describing the contents
     *         of the directory
     */
    public List ls() throws IOException, FTPException {
        return ls(remoteWorkingDir, null);
    }

    /**
     * List the contents of the specified remote directory. Invokes the call-back
     * for each file in the directory as it is received.
     * 
     * @param dir full or relative path to directory
     * @param filter filter to use in excluding files from the listing
     * @param dirCallback to be called for each file system object read.
     * @throws IOException
     * @throws FTPException
     * @see #ls(String, FileFilter)
     */
    public void ls(String dir, FileFilter filter, DirectoryListCallback dirCallback) throws IOException, FTPException {    	

    	if(log.isDebugEnabled()) {
    		log.debug("Getting listing for " + dir);
    	}
    		
    	// resolve the path
    	String resolved = resolveRemotePath(dir);
    	if(log.isDebugEnabled()) {
    		log.debug("Resolved " + dir + " => " + resolved);
    	}
    	    	
    	// Convert the dir to absolute
    	String absdir = sftpClient.getAbsolutePath(resolved);
    	if(log.isDebugEnabled()) {
    		log.debug("Absolute resolve " + resolved + " => " + absdir);
    	}
    	
    	// Retrieve a list of the directory contents
    	SftpFile fDir = new SftpFile(absdir, null, sftpClient);
    	sftpClient.openDirectory(fDir);

    	int rc;
    	do {
    		rc = sftpClient.listChildren(fDir, null, filter, dirCallback);
    	} while(rc > -1);
    	fDir.close();
    }

    /**
     * List the contents of the specified remote directory
     * @param dir full or relative path to directory
     * @param filter filter to use in excluding files from the returned list
     * @return list of SftpFile objects describing the contents
     *         of the directory
     * @throws IOException
     * @throws FTPException
     * @see #ls(String, FileFilter, DirectoryListCallback)
     */
    public List ls(String dir, FileFilter filter) throws IOException, FTPException {    	

    	if(log.isDebugEnabled()) {
    		log.debug("Getting listing for " + dir);
    	}
    		
    	// resolve the path
    	String resolved = resolveRemotePath(dir);
    	if(log.isDebugEnabled()) {
    		log.debug("Resolved " + dir + " => " + resolved);
    	}
    	    	
    	// Convert the dir to absolute
    	String absdir = sftpClient.getAbsolutePath(resolved);
    	if(log.isDebugEnabled()) {
    		log.debug("Absolute resolve " + resolved + " => " + absdir);
    	}
    	
    	// Retrieve a list of the directory contents
    	SftpFile fDir = new SftpFile(absdir, null, sftpClient);
    	sftpClient.openDirectory(fDir);
    	Vector children = new Vector();

    	int rc;
    	do {
    		rc = sftpClient.listChildren(fDir, children, filter, null);
    	} while(rc > -1);
    	fDir.close();
		return children;
    }

    /**
     * Change the local working directory
     * @param dir the directory to change to
     */
    public void lcd(String dir) throws IOException {
    	
    	File di;
    	if(!isAbsolutePath(dir)) {
    		// relative, so resolve against the local working directory
    		di = new File(localWorkingDir, dir);
    	} else {
    		di = new File(dir);
    	}
    	if(!di.isDirectory()) {
    		throw new IOException(dir + " is not a directory");
    	}
		localWorkingDir = di.getCanonicalPath();
    }
    
    
    
    
	/**
	 * Returns true if the supplied path is absolute
	 * 
	 * @param path
	 * @return true if the path is absolute
	 */
	private static boolean isAbsolutePath(String path) {
		File f = new File(path);
		return f.isAbsolute();
	}
    
    /**
     * Return the present local working directory
     * @return The local working directory
     */
    public String lpwd() {
    	return localWorkingDir;    	
    }
   
	
	/**
	 * Copies all available bytes from the input stream to the output stream.
	 * Updates the progress listener after each block write.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @param progress notifies progress during the write
	 * @throws IOException on error
	 * @throws FTPException on interruption
	 */
	private void copyStream(InputStream in, OutputStream out, FileTransferProgress progress) throws IOException, FTPException {
		int read;
		long totalRead = 0;
		byte[] buffer = new byte[blockSize];
		
		if(progress != null)
			progress.unCancel();
		
		if(bandwidthThrottler != null)
			bandwidthThrottler.reset();
		
		while((read = in.read(buffer)) > -1) {
			if((progress != null) && progress.isCancelled()) {
				throw new FTPTransferCancelledException();
			}
			if(read > 0) {
				out.write(buffer, 0, read);
				totalRead += read;
				if(bandwidthThrottler != null)
					bandwidthThrottler.throttleTransfer(totalRead);
				if(progress != null)
					progress.progressed(totalRead);
			} 
		}
	}
	
	
    /**
     * Download the contents of the file to the local file. Updates the progress listener
     * after each block write.
     * 
     * @param remotefile remote file
     * @param localfile local file
     * @param progress notifies progress during the write
     * @param append true if bytes should be appended to existing local file (resume)
     * @param resumePoint number of bytes to skip when resuming (0 means use the local file size)
     * @return attributes of the remote file
     * @throws IOException on error
     * @throws FTPException on interruption
     */
	public FileAttributes get(String remotefile, String localfile, FileTransferProgress progress, boolean append, long resumePoint) throws IOException, FTPException {
		
		File local = resolveLocalFile(localfile);
		boolean exists = local.exists();
		
		if (!exists) {
			local.createNewFile();
			log.debug("Created file: " + local.getAbsolutePath());
		}
		
		// use append flag in case this is a resume retry, which
		// means some bytes already downloaded
		FileOutputStream fout = new FileOutputStream(local.getAbsolutePath(), append);
		
		if (fileLocking) {
			String message = "Failed to obtain an exclusive write lock: " + local;        
			try {
			  FileLock lock = fout.getChannel().tryLock();
			  if(lock == null) 
				log.warn(message);
			} catch(Exception ex) {
			  // just write a warning and continue
			  log.warn(message); 
			}        	
		}
		
		if (append) {
			// if resumePoint hasn't been explicitly set, use the local
			// file size as the resumePoint
			if (resumePoint == 0) { 
				resumePoint = local.length();
			} else  {
				log.debug("Resume marker set explicitly: " + resumePoint);
			}
		} else {
			// zero the resumePoint because append flag is false
			resumePoint = 0;
		}
		
		try {
			return get(remotefile, fout, progress, resumePoint);	
		} catch (FTPException e) {
			if (!exists) { 
				// remove zero-length file
				log.debug("Deleting file: " + local.getAbsolutePath());
				local.delete();
			}
			throw e;
		}
		
	}

    public SftpFileInputStream getInputStream(String remotefile) throws IOException, FTPException {
		String remote = resolveRemotePath(remotefile);
		
		stat(remote);
		
		return new SftpFileInputStream(sftpClient.openFile(remote, 1));
    }


    /**
     * Download the contents of the file to the output stream. Updates the progress listener
     * after each block write.
     * 
     * @param remotefile remote file
     * @param local output stream
     * @param progress notifies progress during the write
     * @param resumePoint number of bytes to skip in the remote file
     * @return attributes of the remote file
     * @throws IOException on error
     * @throws FTPException on interruption
     */
    public FileAttributes get(String remotefile, OutputStream local, FileTransferProgress progress, long resumePoint) throws IOException, FTPException {
		FileAttributes remoteFileAtts = null;
		SftpFileInputStream fin = null;
		
		String remote = resolveRemotePath(remotefile);
		
		log.info("get(" + remote + ")");
		try {
			try {
				remoteFileAtts = stat(remote);
				if(progress != null)
					progress.started(remoteFileAtts.getSize().longValue(), remote);
				fin = new SftpFileInputStream(sftpClient.openFile(remote, 1));
				if (resumePoint > 0) {
					log.debug("Resuming get transfer => skipping " + resumePoint + " bytes");
					fin.skip(resumePoint);    							
				}
				if (transferType.equals(FTPTransferType.ASCII)) {
					copyAsciiToLocal(fin, local, remoteEol.getBytes(), LINE_SEPARATOR, progress);
				} else {				
					copyStream(fin, local, progress);
				}
				if(progress != null)
					progress.completed();
			} catch(FTPException ex) {
				log.error("get(" + remote + ") failed", ex);
				throw ex;
			} catch(IOException iox) {
				log.error("get(" + remote + ") failed", iox);
				throw iox;
			}
		} finally {
			try {
				if(fin != null)
					fin.close();
			} catch(IOException iox) {
				log.error("Failed to close input stream in get()", iox);
			}
			try {
				if(local != null)
					local.close();	
			} catch(IOException iox) {
				log.error("Failed to close output stream in get()", iox);
				throw iox;
			}
	    }
		return remoteFileAtts;
    }	

	/**
	 * Copies the remote stream to the local stream converting EOLs - this
	 * method is called when doing an ASCII get
	 * 
	 * @param in stream of remote data
	 * @param out where to put translated data
	 * @param remoteEOL the EOL used on the remote server
	 * @param localEOL the EOL to write locally
	 * @throws IOException 
	 * @throws FTPException 
	 */
	private void copyAsciiToLocal(InputStream in, OutputStream out, byte[] remoteEOL, byte[] localEOL, FileTransferProgress progress) throws IOException, FTPException {		
		log.debug("ENTRY - getASCIIFile");
		
		int read;
		long totalSize = 0;
		byte[] buffer = new byte[blockSize];
		byte[] lastBuffer = new byte[remoteEOL.length]; 
		
		int lastMatch = 0; // aggregated count of matching separator bytes
		
		// create a byte buffer
		ByteArrayOutputStream bufBytes = new ByteArrayOutputStream(blockSize*2);
		
		if(progress != null)
			progress.unCancel();
		
		if(bandwidthThrottler != null)
			bandwidthThrottler.reset();
		
		// read the first buffer full of bytes from the file
		while((read = in.read(buffer)) > -1) {
			if((progress != null) && progress.isCancelled()) {
				throw new FTPTransferCancelledException();
			}
			
			bufBytes.reset();
			
			if(read > 0) {
				int i = 0;
				
				while(i < read) {
					if(buffer[i] == remoteEOL[lastMatch]) {
	
						// add current byte in case it doesn't match
						lastBuffer[lastMatch] = buffer[i];			
						lastMatch++;
						
						// if whole EOL matched, add it
						if(lastMatch == remoteEOL.length) {
							bufBytes.write(localEOL);
							totalSize += localEOL.length;						
							lastMatch = 0;
						} 
					} else {
						// write anything hanging around
						if(lastMatch > 0) {
							bufBytes.write(lastBuffer, 0, lastMatch);
							totalSize += lastMatch;
						}
						
						bufBytes.write(buffer[i]);
						totalSize += 1;
						lastMatch = 0;
					}
					i++;
				}
				byte[] output = bufBytes.toByteArray();
				out.write(output, 0, output.length);
				if(bandwidthThrottler != null)
					bandwidthThrottler.throttleTransfer(totalSize);
				if(progress != null)
					progress.progressed(totalSize);
		
			} 
		}
		
		// write anything left over
		if(lastMatch > 0) {
			out.write(lastBuffer, 0, lastMatch);
			totalSize += lastMatch;
		}	
		log.debug("EXIT - getASCIIFile");
	}
	

	/**
	 * Read in the local file converting EOLs - this method is called
	 * when doing an ASCII put
	 * 
	 * @param in stream of data to read
	 * @param out stream writing to the remote file
	 * @param remoteEOL the EOL used on remote server
	 * @throws IOException 
	 * @throws FTPException 
	 */
	private void copyAsciiToRemote(InputStream in, OutputStream out, byte[] remoteEOL, FileTransferProgress progress) throws IOException, FTPException {
		
		log.debug("ENTRY - putASCIIFile");

		int read;
		long totalSize = 0;
		byte[] buffer = new byte[blockSize];
		byte[] lastBuffer = new byte[FTP_LINE_SEPARATOR.length]; 
		
		int lastMatch = 0; // aggregated count of matching separator bytes
		
		// create a byte buffer
		ByteArrayOutputStream bufBytes = new ByteArrayOutputStream(blockSize * 2);
		
		if(progress != null)
			progress.unCancel();
		
		if(bandwidthThrottler != null)
			bandwidthThrottler.reset();
		
		// read the first buffer full of bytes from the file
		while((read = in.read(buffer)) > -1) {
			if((progress != null) && progress.isCancelled()) {
				throw new FTPTransferCancelledException();
			}
			
			bufBytes.reset();
			
			
			if(read > 0) {
				int i = 0;
				while(i < read) {
	
					// a bare LF - add the remote EOL to byte buffer
					if(buffer[i] == LINE_FEED && lastMatch == 0) {
						
						bufBytes.write(remoteEOL);
						totalSize += remoteEOL.length;						
						
					} else if(buffer[i] == FTP_LINE_SEPARATOR[lastMatch]) {

						//	add to scratch buffer in case not EOL
						lastBuffer[lastMatch] = buffer[i];			
						lastMatch++;
						
						// if whole EOL find, add it
						if(lastMatch == FTP_LINE_SEPARATOR.length) {
							bufBytes.write(remoteEOL);
							totalSize += remoteEOL.length;						
							lastMatch = 0;
						}						
					} else {
						
						if(lastMatch > 0) {
							// a partial separator is also written as an EOL
							bufBytes.write(remoteEOL);
							totalSize += remoteEOL.length;
							lastMatch = 0;
						}				
						// otherwise, add byte to the array
						bufBytes.write(buffer[i]);
						totalSize += 1;
					}
					i++;
				}
				byte[] output = bufBytes.toByteArray();
				out.write(output, 0, output.length);
				if(bandwidthThrottler != null)
					bandwidthThrottler.throttleTransfer(totalSize);
				if(progress != null)
					progress.progressed(totalSize);	
			}
		}
		if(lastMatch > 0) {
			out.write(remoteEOL, 0, remoteEOL.length);
			totalSize += remoteEOL.length;
			lastMatch = 0;
		}	
		log.debug("EXIT - putASCIIFile");
	}
 
    
    /**
     * Returns true if the SFTP channel is no longer open
     * 
     * @return true if SFTP channel is closed
     */
      public boolean isClosed() {
        return sftpClient.isClosed();
      }      
      
	  /**
	   * Return an output stream for writing to the remote file.
	   *
	   * @param path full or relative path of the remote path
	   * @param append If set to <code>true</code> then writing will
	   *        commence from the end of the existing file (if it exists)
	   * @return OutputStream an output stream for writing to file
	   * @exception IOException  on I/O error
	   * @throws FTPException 
	   */
	  public SftpFileOutputStream getOutputStream(String path, boolean append) throws IOException, FTPException {
		
		String remote = resolveRemotePath(path);
		log.debug("remote path=" + remote);
		
		long position = 0;
		SftpFileOutputStream sWrite = null;
		try {
      
			FileAttributes existingFileAttributes = stat(remote);
			long size = existingFileAttributes.getSize().longValue();

			if(append && (size > 0)) {
				position = size;
				log.debug("Appending at position=" + position);
			}
		    int openFlags = 0; 
			if(!append) {
				openFlags = 24;			
		    }
			
			FileAttributes attrs = new FileAttributes();
			attrs.setPermissions(existingFileAttributes.getPermissions());
			
			// retrieve a handle to the remote file - if this fails, we drop back to a
			// file create
			try {
				sWrite = new SftpFileOutputStream(parallelMode, 
						sftpClient.openFile(remote, (openFlags | 2), attrs),
						append);
			} catch (FTPException ex) {
				// retry with null attributes
				log.warn("Failed to open file. Trying again with null attributes: " + ex.getMessage());		
				sWrite = new SftpFileOutputStream(parallelMode, 
					sftpClient.openFile(remote,
					(openFlags | 2), null), append);
			}
			
		} catch (FTPException e) {
		  // ok, just create a new one
		  log.debug("File " + remote + " not found - creating");
		  
		  FileAttributes fileAttributes = new FileAttributes();
		  UnsignedInteger32 pm = new UnsignedInteger32(defaultPermissions & ~umask);
		  fileAttributes.setPermissions(pm);
		  try {
			sWrite = new SftpFileOutputStream(parallelMode, 
					sftpClient.openFile(remote, 26, fileAttributes));
		  } catch (FTPException e2) {
			// retry with null attributes
			log.warn("Failed to open file. Trying again with null attributes: " + e2.getMessage());		
			sWrite = new SftpFileOutputStream(parallelMode, 
					sftpClient.openFile(remote, 26, null));  
		  }
		}
		
		return sWrite;
	  }
    
    /**
     * Upload the contents of the file to the remote file. Updates the progress listener
     * after each block write.
     * 
     * @param local local file name
     * @param remote remote file name
     * @param append whether to append to the remote file
     * @param resume whether to resume an interrupted file transfer (local file must be same
     * as the previous local file that was to be transferred)
     */
    public void put(String local, String remote, FileTransferProgress progress, boolean append, boolean resume) throws IOException, FTPException {

		File localFile = resolveLocalFile(local);
		log.debug("put(" + localFile.getAbsolutePath() + "," + remote + ")");
		
		BufferedInputStream fin = new BufferedInputStream(
				new FileInputStream(localFile), 32768);

		// if remote file is a directory, resolve filename against it
		try {
			FileAttributes atts = stat(remote);
			if(atts.isDirectory()) {
				File localFileObj = new File(local);
				remote = remote + (remote.endsWith("/") ? "" : "/") + localFileObj.getName();
			}
		} catch (FTPException ex) {
			// ignore - most likely file doesn't exist yet
		}
		
		put(fin, remote, progress, append, resume);
    }

    
	/**
	 * Uploads data from an InputStream to the server. Both streams are closed
	 * after the transfer has completed.
	 * 
	 * @param in
	 * @param path
	 * @throws IOException
	 * @throws FTPException
	 */
	public void put(InputStream in, String path, FileTransferProgress progress, boolean append, boolean resume) throws IOException, FTPException {

		String remote = resolveRemotePath(path);
		log.debug("put(remote path=" + remote + ", append=" + append + ",resume=" + resume + ")");

		SftpFileOutputStream sWrite = null;
		long position = 0;
		UnsignedInteger32 permissions = null;
        
		try {
			try {
				FileAttributes existingFileAttributes = stat(remote);
				long size = existingFileAttributes.getSize().longValue();
				
				if(resume && (size > 0)) {
					append = true;
					position = size;
					log.debug("Resuming at resumepoint=" + position);
				}

				int openFlags = 0; 
				if(!append) {
					openFlags = 24;			
				}
				
				FileAttributes fileAttributes = new FileAttributes();
				permissions = existingFileAttributes.getPermissions();
				fileAttributes.setPermissions(permissions);
				
				// retrieve a handle to the remote file - if this fails, we drop back to a
				// file create
				try {
					sWrite = new SftpFileOutputStream(parallelMode,
							sftpClient.openFile(remote, (openFlags | 2), fileAttributes),
							append);
				} catch (FTPException ex) {
					// retry with null attributes
					log.warn("Failed to open file. Trying again with null attributes: " + ex.getMessage());		
					sWrite = new SftpFileOutputStream(parallelMode, 
						sftpClient.openFile(remote,
						(openFlags | 2), null), append);
				}
				
				// skip forward to the resume point
				if(resume && (size > 0)) {
					log.debug("Skip to " + position);
					in.skip(position);
				}

			} catch (FTPException e) {
			  // ok, just create a new one
			  log.debug("File " + remote + " not found - creating");
			  
			  FileAttributes fileAttributes = new FileAttributes();
			  permissions = new UnsignedInteger32(defaultPermissions & ~umask);
			  fileAttributes.setPermissions(permissions);
			  try {
				sWrite = new SftpFileOutputStream(parallelMode, 
						sftpClient.openFile(remote, 26, fileAttributes));
			  } catch (FTPException e2) {
				// retry with null attributes
				log.warn("Failed to open file. Trying again with null attributes: " + e2.getMessage());		
				sWrite = new SftpFileOutputStream(parallelMode, 
						sftpClient.openFile(remote, 26, null));  
			  }
			}

			if(progress != null)
				progress.started(in.available(), remote);
			if (this.transferType.equals(FTPTransferType.ASCII)) {
					copyAsciiToRemote(in, sWrite, remoteEol.getBytes(), progress);
			} else {
				copyStream(in, sWrite, progress);
			}
		} catch(FTPException ex) {
			log.error("put(" + remote + ") failed", ex);
			throw ex;
		} catch(IOException ex) {
			log.error("put(" + remote + ") failed", ex);
			throw ex;
		} finally {
			try {
				if(sWrite != null) {
					sWrite.close();
				}
			} catch(IOException iox) {
				log.error("Failed to close output stream in put()", iox);
				throw iox;
			}
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException iox) {
				log.error("Failed to close input stream in put()", iox);
			}
		}
		
		if(progress != null)
			progress.completed();
			
		// chmod the file if necessary
		if((configFlags & DISABLE_CHMOD_AFTER_PUT) == 0) {
			try {
				FileAttributes newAtts = stat(path);
				if(!permissions.equals(newAtts.getPermissions())) {
					chmod(permissions.intValue(), remote);
				}
			} catch(Exception ex) {
				log.warn("Failed to chmod remote file (" + ex.getMessage() + ") - skipping");
			}
		}
	}
	
    // Change Ownership
    public void chown(int uid, String remote) throws IOException, FTPException {
    	log.debug("chown(" + uid + "," + remote + ")");
    	String path = resolveRemotePath(remote);
    	log.debug("chown(actual=" + path + ")");
		FileAttributes attrs = sftpClient.getAttributes(path);
		attrs.setUID(new UnsignedInteger32(uid));
		sftpClient.setAttributes(path, attrs); 	
    }

    // change group
    public void chgrp(int gid, String remote) throws IOException, FTPException {
    	log.debug("chgrp(" + gid + "," + remote + ")");
    	String path = resolveRemotePath(remote);
    	log.debug("chgrp(actual=" + path + ")");
		FileAttributes attrs = sftpClient.getAttributes(path);
		attrs.setGID(new UnsignedInteger32(gid));
		sftpClient.setAttributes(path, attrs); 
    }
    
    // change mode
    public void chmod(int mode, String remote) throws IOException, FTPException {
    	log.debug("chmod(" + Integer.toString(mode, 8) + "," + remote + ")");
    	String path = resolveRemotePath(remote);
    	log.debug("chmod(actual=" + path + ")");
    	sftpClient.changePermissions(path, mode); 
    }
    
	public Date getModTime(String remote) throws IOException, FTPException {
		String path = resolveRemotePath(remote);
		
    	log.debug("getModTime(actual=" + path + ")");
		FileAttributes atts = sftpClient.getAttributes(path);
		return new Date(atts.getModifiedTime().longValue() * 1000);
	}
	
	public void setModTime(String remote, Date accessAndModTime) throws IOException, FTPException {
		String path = resolveRemotePath(remote);
    	log.debug("setModTime(actual=" + path + ")");
		FileAttributes atts = sftpClient.getAttributes(path);
		FileAttributes newAtts = new FileAttributes();
		UnsignedInteger32 mtime = new UnsignedInteger32(accessAndModTime.getTime() / 1000);
		// keep the existing access time
		newAtts.setTimes(atts.getAccessedTime(), mtime);
		sftpClient.setAttributes(path, newAtts);
	}
	
	public void setUmask(String umask) throws FTPException {
	  try {
		this.umask = Integer.parseInt(umask, 8);
	  } catch(NumberFormatException nfx) {
		throw new FTPException("umask must be 4 digit octal number e.g. 0022");
	  }
	}
    
	public String getUmask() {
	  String umask = Integer.toOctalString(this.umask);
	  StringBuffer buf = new StringBuffer();
	  for(int i=umask.length(); i<4; i++)
		buf.append("0");
	  buf.append(umask);
	  return buf.toString();
	}
	
    /**
     * Rename a file on the server
     * 
     * @param fromPath
     *            the file to rename
     * @param toPath
     *            the new name of the file
     * @exception IOException
     *                on IO error
     * @exception FTPException
     *                on failure
     */
    public void rename(String fromPath, String toPath) throws IOException, FTPException {
    	String from = resolveRemotePath(fromPath);
    	String to = resolveRemotePath(toPath);
		sftpClient.renameFile(from, to);	
    }

    /**
     * Delete a file from the server. If the specified file is a directory
     * then the directory is removed.
     * 
     * @param path full or relative file path 
     * @exception IOException  on I/O error
     * @exception FTPException  if file doesn't exist
     * @see #rm(String, boolean, boolean)
     * @see #removeFile(String)
     */ 
    public void rm(String path) throws IOException, FTPException {
    	String resolved = resolveRemotePath(path);
    	FileAttributes atts = sftpClient.getAttributes(resolved);
    	if (atts.isDirectory()) {
    		sftpClient.removeDirectory(resolved);
    	} else {
    		sftpClient.removeFile(resolved);
    	}
    }
  
    /**
     * Delete a file from the server. 
     * 
     * @param path full or relative file path 
     * @exception IOException  on I/O error
     * @exception FTPException  if file doesn't exist or the specified file is
     * a directory
     * @see #rm(String, boolean, boolean)
     * @see #rm(String)
     */ 
    public void removeFile(String path) throws IOException, FTPException {
    	String resolved = resolveRemotePath(path);
    	FileAttributes atts = sftpClient.getAttributes(resolved);
    	if (atts.isDirectory()) {
    		throw new FTPException(path + " is a directory.");
    	}
		sftpClient.removeFile(resolved);
    }
   
    
    /**
     * Delete a file (or recursively an entire directory) 
     * from the server. 
     * 
     * @param path full or relative file path 
     * @param force if true, remove even non-empty directories
     * @param recurse if true, recurse through all children of the file, deleting
     * any encountered
     * @exception IOException  on I/O error
     * @exception FTPException  if file doesn't exist
     * @see #rm(String)
     * @see #removeFile(String)
     */ 
    public void rm(String path, boolean force, boolean recurse) throws IOException, FTPException {
    	String resolved = resolveRemotePath(path);
    	FileAttributes atts = sftpClient.getAttributes(resolved);
    	if (atts.isDirectory()) {
			List children = ls(path, null);
			if (!force && (children.size() > 0)) {
				throw new FTPException("Cannot delete non-empty directory, use force=true to overide");
			}
			for (Iterator i = children.iterator(); i.hasNext();) {
			  SftpFile file = (SftpFile) i.next();
			  if(file.isDirectory() && !file.getFilename().equals(".") 
					  && !file.getFilename().equals("..")) {
				if (recurse) {
					rm(file.getAbsolutePath(), force, recurse);	
				} else {
					throw new IOException("Directory has contents, cannot delete without recurse=true");
				}
			  } else if(file.isFile()) {
				// delete files
				sftpClient.removeFile(file.getAbsolutePath());	
			  }
			}
			sftpClient.removeDirectory(resolved);
    	} else {
    		sftpClient.removeFile(resolved);
    	}
    }
   
   public void symlink(String oldpath, String newpath) throws IOException, FTPException {
		String target = resolveRemotePath(oldpath);
		String link = resolveRemotePath(newpath);
		sftpClient.createSymbolicLink(target, link);
    }

	public String getSymbolicLinkTarget(String link) throws IOException, FTPException {
		log.debug("Getting link target for '" + link + "'");
		link = resolveRemotePath(link);		
		log.debug("Resolved link: " + link);
		return sftpClient.getSymbolicLinkTarget(link);
	}

    public FileAttributes stat(String remote) throws IOException, FTPException {
    	String path = resolveRemotePath(remote);
    	return sftpClient.getAttributes(path);
    }  
    
    public String getAbsolutePath(String path) throws IOException, FTPException {
    	String filename = resolveRemotePath(path);
    	return sftpClient.getAbsolutePath(filename);
    }

    /**
     * Closes the client and releases the Channel. This method 
     * 1. Tells the server that the channel is now closed
     * 2. Waits for the close ack from the server (unless
     * 	DISABLE_WAIT_FOR_CHANNEL_CLOSE is set)
     * 3. Cleans up local resources
     */
    public void quit() throws IOException {
    	
    	log.debug("quit() called");
    	sftpClient.close();
    	
    	if ((configFlags & DISABLE_WAIT_FOR_CHANNEL_CLOSE) == 0) {
			long start = System.currentTimeMillis();
			
			// wait for channel close ack
			while (sftpClient.isOpen()) {
				
				// wait for the timeout (if not disabled)
				if (serverResponseTimeout > 0) {
					if ((System.currentTimeMillis() - start) > serverResponseTimeout) {
						log.debug("Timed out waiting for channel close ack");
						break;
					}					
				}
				
				// still open, wait a little
				try {
					Thread.sleep(100);
					log.debug("Waiting for close channel ack");
				} catch (InterruptedException ex) { }
			}
			
			if (sftpClient.isClosed()) {
				log.debug("Channel close ack received");
			}
    	} else {
    		log.debug("Not waiting for close channel ack");    		
    	}
    	
		sftpClient = null;
    }
    
    /**
     * Closes the client and releases the Channel. This method close
     * the client immediately without waiting for channel close ack 
     * and cleans up local resources.
     */
    public void quitImmediately() throws IOException {    	
    	log.debug("quit() called");
    	sftpClient.close();
		sftpClient = null;
    }
    
	/**
	 * @return the underlying SFTP subsystem client
	 */
	SftpSubsystemClient getSftpClient() {
		return this.sftpClient;
	}


  public DirectoryOperation copyLocalDirectory(String localDir, 
		  String remoteDir, boolean recurse, boolean removeOnRemoteNotLocal, 
		  boolean commit, FileTransferProgress progress) throws IOException, FTPException {
  
	DirectoryOperation op = new DirectoryOperation();
		  
    String remotestartDir = pwd();
    String localstartDir = lpwd();
    
    // copy everything in current local dir to remote dir
    File currentDir = resolveLocalFile(localDir);
    remoteDir = resolveRemotePath(remoteDir);
    remoteDir += remoteDir.endsWith("/") ? "" : "/";
    remoteDir += currentDir.getName();
    remoteDir += remoteDir.endsWith("/") ? "" : "/";
    
    // Does the remote directory exist ?
    // cd cannot be used here as we are creating the path, not just
    // changing into it
    if(commit) {
      try {
        stat(remoteDir);
      } catch(FTPException ftpx) {
        // no, so let's make it         
        mkdir(remoteDir);
      }
    }
    File[] files = currentDir.listFiles(); 
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory() && !files[i].getName().equals(".")
        		&& !files[i].getName().equals("..")) {
          if (recurse) {
            File fCurr = new File(currentDir, files[i].getName());
            
            // Recurse directories
            DirectoryOperation subdir = copyLocalDirectory(fCurr.getAbsolutePath(), remoteDir, 
            		recurse, removeOnRemoteNotLocal, commit, progress);
            op.addDirectoryOperation(subdir, fCurr);
          }
        } else if (files[i].isFile()) {
          // copy in files
          try {        	  
			FileAttributes atts = stat(remoteDir + files[i].getName());
			long size = files[i].length();
			if((size != atts.getSize().longValue())
					|| files[i].lastModified() / 1000 != atts.getModifiedTime().longValue()) {
				op.addUpdatedFile(files[i]);
			} else {
				op.addUnchangedFile(files[i]);
			}
          } catch(FTPException ex) {
        	op.addNewFile(files[i]);
          }
          if(commit) {
        	put(files[i].getAbsolutePath(), remoteDir + files[i].getName(), progress, false, false);
            // set modified time
            FileAttributes attrs = stat(remoteDir + files[i].getName());
            attrs.setTimes(new UnsignedInteger32(files[i].lastModified() / 1000), 
                			new UnsignedInteger32(files[i].lastModified() / 1000));
            sftpClient.setAttributes(remoteDir + files[i].getName(), attrs);
          }
        }
      }
    }
    if(removeOnRemoteNotLocal) {
      try {
    	// Retrieve a list of the directory contents
        List list = ls(remoteDir, null);
        Iterator i = list.iterator();
        SftpFile sftpFile;
        while(i.hasNext()) {
          sftpFile = (SftpFile)i.next();
          File localFile = new File(currentDir, sftpFile.getFilename());
          if (!op.containsFile(sftpFile) && !sftpFile.getFilename().equals(".") &&
				  !sftpFile.getFilename().equals("..")) {
            op.addDeletedFile(sftpFile);
            if (commit) {
            	if (sftpFile.isDirectory()) {
            		collectDeletedRemote(sftpFile, op);
            		if (commit) {
            			rm(sftpFile.getAbsolutePath(), true, true);
            		}
            	} else if (sftpFile.isFile()) {
					rm(sftpFile.getAbsolutePath());
            	}
            }
          }
        }
      } catch(FTPException ftpx) {}
    }
    return op;
  }
  
  /**
   * Add an event listener to the client so that client events can
   * be processed.
   * 
   * @param l EventListener
   */
  public void addEventListener(ChannelEventListener l) {
	  sftpClient.addEventListener(l);
  }

  /**
   * Collect all files that would be deleted from the remote dir
   */
  private void collectDeletedRemote(SftpFile sftpFile, DirectoryOperation op) 
		throws IOException, FTPException {
	  
	List list = ls(sftpFile.getAbsolutePath(), null);
	Iterator i = list.iterator();
	SftpFile f;
	op.addDeletedFile(sftpFile);
	while(i.hasNext()) {
	  f = (SftpFile)i.next();
	  if(f.isDirectory() &&
			 !f.getFilename().equals(".") &&
			 !f.getFilename().equals("..")) {
			 collectDeletedRemote(f, op);  
	  } else if (f.isFile()) {
			op.addDeletedFile(f);
	  }
	}
  }
  
  /**
   * Collect all files that would be deleted from the local dir
   */
  private void collectDeletedLocal(File fFile, DirectoryOperation op) 
  		throws IOException {
  
	File files[] = fFile.listFiles();
	File f;
	op.addDeletedFile(fFile);
	if(files != null) {
	  for(int i=0; i<files.length; i++) {
		f = files[i];
		if(f.isDirectory() && 
			  !f.getName().equals(".") &&
			  !f.getName().equals("..")) {
			  collectDeletedLocal(f, op);
		} else if (f.isFile()) {
			   op.addDeletedFile(f);	  
		}
	  }
	}
  }
  
  /**
   * Recurse a directory and copy files to local machine 
   * 
   * @param remoteDir directory on the remote machine
   * @param localDir directory on the local machine
   * @param recurse whether to recurse all directories in the start dir
   * @param removeOnLocalNotRemote whether to delete local files that don't
   * exist on remote machine
   * @param commit whether to actually perform the changes
   * @param progress notifies progress during transfers
   * @return the operations performed (or that would be performed)
   * @throws FTPException
   * @throws IOException
   */
  public DirectoryOperation copyRemoteDirectory(String remoteDir, String localDir, 
		  boolean recurse, boolean removeOnLocalNotRemote, boolean commit, 
		  FileTransferProgress progress) 
  		throws IOException, FTPException {
	  
	DirectoryOperation op = new DirectoryOperation();
	  
	String remotestartDir = pwd();
	String localstartDir = lpwd();
	
	cd(remoteDir);	
    String currentDir = remoteDir;
    
	int index = currentDir.lastIndexOf('/');
	if(index != -1) {
	  currentDir = currentDir.substring(index + 1);
	}
	File fLocalCurrentDir = new File(localDir, currentDir);
	if(!fLocalCurrentDir.isAbsolute()) {
	  fLocalCurrentDir = new File(lpwd(), localDir);
	}
	if(!fLocalCurrentDir.exists() && commit) {
	  fLocalCurrentDir.mkdir();
	}
	
	// Retrieve a list of the directory contents
	List fileList = ls();
	Iterator i = fileList.iterator();
	SftpFile sftpFile;
	while(i.hasNext()) {
	  sftpFile = (SftpFile)i.next();
	  if(!sftpFile.getFilename().equals(".") &&
	         !sftpFile.getFilename().equals("..") &&
	         !isWithinDirectory(fLocalCurrentDir, new File(fLocalCurrentDir, sftpFile.getFilename()))) {
		log.warn("Skipping remote file with a name outside the local directory: " + sftpFile.getFilename());
		continue;
	  }
	  if(sftpFile.isDirectory() && 
                 !sftpFile.getFilename().equals(".") &&
                 !sftpFile.getFilename().equals("..")) {
        if(recurse) {
          File fCurr = new File(fLocalCurrentDir, sftpFile.getFilename());
          DirectoryOperation subdir = copyRemoteDirectory(sftpFile.getFilename(),
			  fLocalCurrentDir.getAbsolutePath(), recurse, removeOnLocalNotRemote,   
			  commit, progress);
		  op.addDirectoryOperation(subdir, fCurr);
		}
	  } else if(sftpFile.isFile()) {
        File localfile = new File(fLocalCurrentDir, sftpFile.getFilename());
		if(!(localfile.exists() && 
			(localfile.length() == sftpFile.getAttributes().getSize().longValue()) &&
			(localfile.lastModified()/1000 == sftpFile.getAttributes().getModifiedTime().longValue()))) {
		  if(localfile.exists()) {
            if(commit)
              op.addUpdatedFile(localfile);
            else
              op.addUpdatedFile(sftpFile);
          } else {
            if(commit)
              op.addNewFile(localfile);
            else
              op.addNewFile(sftpFile);
          }
          if(commit) { 
            // copy in files and set the modified time from the downloaded file
            FileAttributes atts = get(sftpFile.getFilename(), localfile.getAbsolutePath(), progress, false, 0l);
            localfile.setLastModified(atts.getModifiedTime().longValue()*1000);
          }
       } else if(commit)
           op.addUnchangedFile(localfile);
       else
           op.addUnchangedFile(sftpFile);
	  }
	}
    if(removeOnLocalNotRemote) {
      // Remove local files that don't exist on remote site
      File files[] = fLocalCurrentDir.listFiles();
      if (files != null) {
        for (int j = 0; j < files.length; j++) {
          if (!op.containsFile(files[j])) {
            op.addDeletedFile(files[j]);
            if (files[j].isDirectory() && !files[j].getName().equals(".")
                  && !files[j].getName().equals("..")) {
				collectDeletedLocal(files[j], op);
				if (commit) {
				  IOUtil.recurseDeleteDirectory(files[j]);
				}
			} else if (commit) {
			  files[j].delete();
            }
          }
        }
      }
    }
    // Return to the directory we started in
    cd(remotestartDir);
    return op;
  }
  
	
  /**
   * Returns true if the file lies below the given directory
   */
  private static boolean isWithinDirectory(File dir, File file) throws IOException {
	  String base = dir.getCanonicalPath();
	  if(!base.endsWith(File.separator)) {
		  base += File.separator;
	  }
	  return file.getCanonicalPath().startsWith(base);
  }

  /**
   * @return the block size used for transfers
   */
  public int getBlockSize() {
	  return blockSize;
  }

  /**
   * @param i the block size to use for transfers
   */
  public void setBlockSize(int i) {
	  blockSize = i;
  }
}
