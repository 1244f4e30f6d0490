package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.VersionDetails;
import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.util.CRC32;
import com.enterprisedt.util.compression.jzlib.ZInputStream;
import com.enterprisedt.util.compression.jzlib.ZOutputStream;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.license.EDTProduct;
import com.enterprisedt.util.license.LicensePropertiesBase;
import com.enterprisedt.util.license.LicensePropertiesFactory;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 *  <p>Extends the basic <CODE>FTPClient</CODE> class adding 
 *  support for:</p>
 *  
 *  <ul>
 *  <li>Recursive file operations, i.e. multiple gets/puts including nested
 *  directories</li>
 *  <li>Bandwidth throttling</li>
 *  <li>Integrity checking of data transfers</li>
 *  <li>Proxy server support</li>
 *  <li>Data compression</li>
 *  </ul>
 *  
 *  @see com.enterprisedt.net.ftp.FTPClient
 *  
 */
public class ProFTPClient extends FTPClient 
	implements ProFTPClientInterface {

    /**
     *  Logger
     */
    private static Logger logger = Logger.getLogger("ProFTPClient");
    
    /**
     * Revision control id
     */
    public final static String cvsId = "@(#)$Id: ProFTPClient.java,v 1.20 2012/11/15 06:12:00 devuser Exp $";
    
    private final EDTProduct[] licenseProducts = new EDTProduct[] { EDTProduct.EDTFTPJ_PRO, EDTProduct.INTEGRAL_FTP };
    private LicensePropertiesBase licenseProperties;
    
	/**
	 * This class implements the logic for recursive file operations
	 */
	private RecursiveOperations recursiveOperations = new RecursiveOperations();
	
	/**
	 * Flag set to true to indicate mode Z enabled
	 */
	private boolean modeZCompressionEnabled = false;

	/**
	 * Flag set to false if remote server does not support CRC integrity checking
	 */	
	private boolean crcCheckSupported = true;
	
	/**
	 * If set to true, a CRC integrity check will be performed if the 
	 * server supports it. Otherwise the file sizes will be checked,
	 * which is not quite as safe.
	 */
	private boolean transferIntegrityCheck = false;
	
	/**
	 * Firewall or proxy settings
	 */
	protected ProxySettings proxySettings = new ProxySettings();

    /**
     * Basic constructor
     */
    public ProFTPClient() {
    	licenseProperties = LicensePropertiesFactory.createLicenseProperties();
    	licenseProperties.checkLicence( licenseProducts );
    	logger.debug(VersionDetails.report(this));
    }

    /**
     * @return current proxy settings
     */
    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    /**
     * Connects to the remote host, using proxy settings if requested
     * 
     * @throws IOException
     * @throws FTPException
     */
    @Override
    public void connect() throws IOException, FTPException {
        checkConnection(false);
        crcCheckSupported = true;
        
        logger.debug("Connecting to " + remoteHost + ":" + controlPort);
        StreamSocket sock = StreamSocketFactory.getConnectedSocket(remoteHost, controlPort, timeout, proxySettings);
        initialize(new ProFTPControlSocket(proxySettings, sock.getInetAddress(), sock, timeout, controlEncoding, messageListener));
    }

    /**
     * Enables MODE Z for data connections.
     * 
     * @throws IOException
     * @throws FTPException
     */
    public void enableModeZCompression() throws IOException, FTPException {
        checkConnection(true);
        
        // send the command and validate the reply
        lastReply = control.sendCommand("MODE Z");
        String[] expectedCodes = {"200"};
        lastValidReply = control.validateReply(lastReply, expectedCodes);

        modeZCompressionEnabled = true;
    }
    
    /**
     * Calculate the local CRC for the file
     * 
     * @param localFile
     * @return the CRC
     * @throws IOException
     */
    public int getLocalCRC(String localFile) throws IOException {
        CRC32 digest = new CRC32();
        return digest.calculateCRC(localFile);
    }
    
    /**
     * Calculate the local CRC for the data
     * 
     * @param in
     * @return the CRC
     * @throws IOException
     */
    public int getLocalCRC(byte[] in) throws IOException {
        CRC32 digest = new CRC32();
        return digest.calculateCRC(in);
    }
    
    /**
     * If set to true, this will cause ProFTPClient to perform a CRC
     * check if supported on the remote server. If not supported, the 
     * file sizes will be checked, which is not quite as reliable. If
     * set to false, no check will be performed. This only applies to
     * binary transfers, with no append.
     * 
     * @param check
     */
    public void setTransferIntegrityCheck(boolean check) {
    	transferIntegrityCheck = check;
    	logger.debug("Setting integrity check to " + check);
    }
    
    /**
     * @return true if the transfer CRC check is enabled, false otherwise
     */
    public boolean isTransferIntegrityCheck() {
    	return transferIntegrityCheck;
    }
    
    
    /**
     * Gets the CRC of a remote file using the XCRC command, so an
     * exception will be thrown if this is not supported. Dots in the
     * reply are replaced by spaces and leading zeros are stripped.
     * 
     * @param remoteFile
     * @return the CRC as a hex string
     * @throws FTPException
     * @throws IOException
     */
    public String getRemoteCRC(String remoteFile) throws FTPException, IOException {
        // send the command and validate the reply
        lastReply = control.sendCommand("XCRC " + remoteFile);
        String[] expectedCodes = {"250"};
        lastValidReply = control.validateReply(lastReply, expectedCodes);
        String crc = lastValidReply.getReplyText().replace('.', ' ').trim();
        if (crc.equals("0"))
            return crc;
        else
        {
            // strip off any zeros preceding the value
            if (crc.charAt(0) == '0') {
                int firstZero = 1;
                for (int i=1; i<crc.length(); i++) {
                    if (crc.charAt(i) == '0')
                        firstZero++;
                    else
                        break;
                }
                crc = crc.substring(firstZero);
            }
            return crc;
        }
    }
    
    /**
     * Post transfer integrity checks, to ensure the file transfer took place
     * correctly
     * 
     * @param localFile full path to local file
     * @param remoteFile full path to remote file
     * @param transferMode transfer mode
     * @param appendMode true if append mode, false otherwise
     * @throws FTPIntegrityCheckException
     * @throws FTPException
     */ 
    @Override
    protected void postTransferChecks(String localFile, String remoteFile, FTPTransferType transferMode, boolean appendMode)
    	throws FTPException, IOException {
    	
        // verify integrity if requested
        if (transferIntegrityCheck) {
            if (appendMode || !transferMode.equals(FTPTransferType.BINARY)) { 
                logger.warn(
                        "Could not integrity check transfer - must be binary and not append mode");  
            }
            else {
            	if (crcCheckSupported) {
	                try {
	                	integrityCheckTransferCRC(localFile, remoteFile);
	                } catch (FTPIntegrityCheckException ex) {
	                    throw ex;
	                } catch (FTPException ex) {
	                    crcCheckSupported = false;	                    
	                    logger.debug("CRC checking not supported. Using size (" + ex.getMessage() + ")");
	                    long localSize = new File(localFile).length();
	                    integrityCheckTransferSize(localSize, remoteFile);
	                }
            	} else {
                    logger.debug("CRC checking not supported. Using size");
                    long localSize = new File(localFile).length();
                    integrityCheckTransferSize(localSize, remoteFile);
            	}
            }
        }        
    }
    
    /**
     * Verify transfer by performing a CRC check between local and
     * remote file. This only works for binary transfers.
     * 
     * @param localFile
     * @param remoteFile
     * @throws IOException
     * @throws FTPException
     */
	protected void integrityCheckTransferCRC(String localFile, String remoteFile)
		throws IOException, FTPException {
	    
		String remoteCRC = getRemoteCRC(remoteFile);
	    String localCRC = Integer.toHexString(getLocalCRC(localFile));
	    if (remoteCRC.toUpperCase().equals(localCRC.toUpperCase())) {
	        logger.debug("CRCs match - files identical");            
	    }
	    else {
	        String msg = 
	            "Integrity check failure - CRCs do not match (" + localCRC 
	            + " != " + remoteCRC + ")";
	        logger.error(msg);
	        throw new FTPIntegrityCheckException(msg);
	    }
	}
    
    /**
     * Verify transfer by performing a CRC check between local and
     * remote data. This only works for binary transfers.
     * 
     * @param in - data
     * @param remoteFile
     * @throws IOException
     * @throws FTPException
     */
    protected void integrityCheckTransferCRC(byte[] in, String remoteFile)
        throws IOException, FTPException {

        String remoteCRC = getRemoteCRC(remoteFile);
        String localCRC = Integer.toHexString(getLocalCRC(in));
        if (remoteCRC.toUpperCase().equals(localCRC.toUpperCase())) {
            logger.debug("CRCs match - data identical");            
        }
        else {
            String msg = 
                "Integrity check failure - CRCs do not match (" + localCRC 
                + " != " + remoteCRC + ")";
            logger.error(msg);
            throw new FTPIntegrityCheckException(msg);
        }
    }

    /**
     * Verify transfer by doing a final size comparison between local
     * and remote file sizes. The remote size is always fetched in BINARY mode.
     * 
     * @throws IOException
     * @throws FTPException
     */
    protected void integrityCheckTransferSize(long localFileSize, String remoteFile)
        throws IOException, FTPException {

    	FTPTransferType transferMode = getType();
        long remoteFileSize;
        
    	// get the remote file size - will be BINARY for ASCII transfers as
    	// otherwise the size would be wrong!
        if (transferMode.equals(FTPTransferType.ASCII)) {
        	setType(FTPTransferType.BINARY);
        }
        remoteFileSize = size(remoteFile);
        if (transferMode.equals(FTPTransferType.ASCII)) {
        	setType(FTPTransferType.ASCII);
        }
        
        if (remoteFileSize == localFileSize) {
            logger.debug("Sizes match - files assumed identical");            
        }
        else {
            String msg = 
                "Integrity check failure - sizes do not match (" + localFileSize 
                + " != " + remoteFileSize + ")";
            logger.error(msg);
            throw new FTPIntegrityCheckException(msg);
        }
    }

    /**
     * Post transfer integrity checks, to ensure the data transfer took place
     * correctly
     * 
     * @param in data to transfer
     * @param remoteFile full path to remote file
     * @param transferMode transfer mode
     * @param appendMode true if append mode, false otherwise
     * @throws FTPException
     * @throws IOException
     */ 
    @Override
    protected void postTransferChecks(byte[] in, String remoteFile,
            FTPTransferType transferMode, boolean appendMode)
            throws FTPException, IOException {
        
        // verify integrity if requested
        if (transferIntegrityCheck) {
            if (appendMode || !transferMode.equals(FTPTransferType.BINARY)) { 
                logger.warn(
                        "Could not integrity check transfer - must be binary and not append mode");  
            }
            else {
                if (crcCheckSupported) {
                    try {
                        integrityCheckTransferCRC(in, remoteFile);
                    } catch (FTPIntegrityCheckException ex) {
                        throw ex;
                    } catch (FTPException ex) {
                        crcCheckSupported = false;                        
                        logger.debug("CRC checking not supported. Using size (" + ex.getMessage() + ")");
                        integrityCheckTransferSize(in.length, remoteFile);
                    }
                } else {
                    logger.debug("CRC checking not supported. Using size");
                    integrityCheckTransferSize(in.length, remoteFile);
                }
            }
        }        
    }

    /**
     * Opens the data stream and wraps in a ZInputStream for 
     * compressed transfers, if mode Z enabled
     * 
     * @throws IOException
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        InputStream in = data.getInputStream();
        if (modeZCompressionEnabled) {
            in = new ZInputStream(in);
            logger.info("Using MODE Z for data");
        }
        return in;
    }

    /**
     * Opens the data stream and wraps in a ZOutputStream for 
     * compressed transfers, if mode Z enabled
     * 
     * @throws IOException
     */
    @Override
    protected OutputStream getOutputStream() throws IOException {
        OutputStream out = data.getOutputStream();
        if (modeZCompressionEnabled) {
            out = new ZOutputStream(out, 8);
            logger.info("Using MODE Z for data");
        }
        return out;
    }
    
    /**
     * @return true if MODE Z data compression is enabled, false otherwise
     */
    public boolean isModeZCompressionEnabled() {
        return modeZCompressionEnabled;
    }

    /**
     * Set the maximum upload/download transfer rate in bytes/sec. When this
     * is set, it will reduce the transfer rate of any put or get operation which
     * exceeds this limit. Set to 0 or a negative value to remove the limit.
     * This applies only to data transfers i.e. does not limit the bandwidth
     * used on the control connection.
     * 
     * @param bytesPerSec
     */
    public void setMaxTransferRate(int bytesPerSec) {
        if (bytesPerSec <= 0) {
            throttler = null;
            logger.debug("No limit now set on transfers");
        } else {
            logger.debug("Setting transfer limit of " + 
                    bytesPerSec + " bytes/sec");
            if (throttler == null) {
                throttler = new BandwidthThrottler(bytesPerSec);
            } else {
                throttler.setThreshold(bytesPerSec);
            }
        }
    }
    
    /**
     * @return the rate limit threshold in bytes/sec, or -1 if no limit 
     */
    public int getMaxTransferRate() {
        return (throttler != null) ? throttler.getThreshold() : -1;
    }
	
	/**
	 * Delete files matching a filter in the current directory.
	 *  
	 * @param filter
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mdelete(String filter) throws IOException, FTPException, ParseException {
		recursiveOperations.deleteFilesCurrentDir(this, new WildcardFilter(filter));
	}

	/**
	 * Delete files matching a filter in the current directory.
	 * 
	 * @param filter - any object implementing FileFilter i.e. just
	 * 			has to implement JRE's <code>FileFilter</code> interface
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mdelete(FileFilter filter) throws IOException, FTPException, ParseException {
		recursiveOperations.deleteFilesCurrentDir(this, filter);		
	}
	
	/**
	 * Delete files matching a wildcard in the directory specified,
	 * optionally recursing into subdirectories
	 * 
	 * @param remotePath
	 * @param filter
	 * @param recurse
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mdelete(String remotePath, String filter, boolean recurse) throws IOException, FTPException, ParseException {
		recursiveOperations.deleteFiles(this, remotePath, new WildcardFilter(filter), recurse);
	}

	/**
	 * Delete files matching a filter in the directory specified,
	 * optionally recursing into subdirectories
	 * 
	 * @param remotePath
	 * @param filter - any object implementing FileFilter i.e. just
     * 			has to implement JRE's <code>FileFilter</code> interface
	 * @param recurse
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mdelete(String remotePath, FileFilter filter, boolean recurse) throws IOException, FTPException, ParseException {
		recursiveOperations.deleteFiles(this, remotePath, filter, recurse);
	}
	
	/**
	 * Removes the specified directory, recursively if requested.
	 * 
	 * If <code>recurse</code> is false, a standard FTP RMDIR is used.
	 * 
	 * @param dirName
	 * @param recurse flag set to true if recursive delete required, i.e.
	 * 		  directories contains files
	 * @throws IOException
	 * @throws FTPException
	 */
	public void rmdir(String dirName, boolean recurse) throws IOException, FTPException, ParseException {
		if (!recurse) {
			rmdir(dirName);
		} else {
			recursiveOperations.delete(this, dirName);
		}
	}
	
	/**
	 * Send local files to the FTP server's current directory.
	 * Specification of a wildcard, e.g. *.jar, 
	 * will confine the operation to files matching the filter. 
	 * 
	 * @param currentDir - local directory relative to which wildcard
	 * 		will be matched
	 * @param filter
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mput(String currentDir, String filter) throws IOException, FTPException {
		recursiveOperations.putFilesIntoCurrentDir(this, currentDir, new WildcardFilter(filter));
	}
	
	/**
	 * Send local files to the FTP server's current directory.
	 * Any <code>FileFilter</code> implementation can be used.
	 * 
	 * @param currentDir - local directory relative to which the filter
	 *      will be matched
	 * @param filter - any implementing FileFilter or extending WildcardFilter
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mput(String currentDir, FileFilter filter) throws IOException, FTPException {
		recursiveOperations.putFilesIntoCurrentDir(this, currentDir, filter);		
	}
	
	/**
	 * <p>Send the local directory to the FTP server using the remote directory
	 * specified, for files matching the wildcard.</p>
	 * 
	 * @param localDir
	 * @param remoteDir
	 * @param filter
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mput(String localDir, String remoteDir, String filter, boolean recurse) throws FTPException, IOException {
		recursiveOperations.put(this, localDir, remoteDir, new WildcardFilter(filter), recurse);
	}

	/**
	 * <p>Send the local directory to the FTP server using the remote directory
	 * specified, for files matching the filter.</p>
	 * 
	 * @param localDir full path to local directory
	 * @param remoteDir full path to remote directory
	 * @param filter - any object implementing FileFilter i.e. just
     * 			has to implement JRE's <code>FileFilter</code> interface
	 * @throws IOException
	 * @throws FTPException
	 */
	public void mput(String localDir, String remoteDir, FileFilter filter, boolean recurse) throws FTPException, IOException {
		recursiveOperations.put(this, localDir, remoteDir, filter, recurse);
	}
	
	/**
     * Get files matching a wildcard from the current remote working directory.
     * 
     * @param localDir directory on client
     * @param filter
     * @throws FTPException
     * @throws IOException
     */
    public void mget(String localDir, String filter) throws IOException, FTPException, ParseException {
        recursiveOperations.getFilesFromCurrentDir(this, localDir, new WildcardFilter(filter));
    }

    /**
     * Get files matching a filter from the current remote working directory. The <code>FileFilter</code>
     * can be any concrete <code>FileFilter</code>.
     *
     * @param localDir
     * @param filter
     * @throws IOException
     * @throws FTPException
     */
    public void mget(String localDir, FileFilter filter) throws IOException, FTPException, ParseException {
        recursiveOperations.getFilesFromCurrentDir(this, localDir, filter);
    }

	/**
     * Recursively get remote to local files
     * 
     * @param localDir
     * @param remoteDir
     * @param filter
     * @param recurse
     * @throws FTPException
     * @throws IOException
     */
    public void mget(String localDir, String remoteDir, String filter, boolean recurse) throws FTPException, IOException, ParseException {
    	recursiveOperations.get(this, localDir, remoteDir, new WildcardFilter(filter), recurse);
    }

    /**
     * Recursively get remote to local files
     * 
     * @param localDir
     * @param remoteDir
     * @param filter
     * @param recurse
     * @throws FTPException
     * @throws IOException
     */
    public void mget(String localDir, String remoteDir, FileFilter filter, boolean recurse) throws FTPException, IOException, ParseException {
    	recursiveOperations.get(this, localDir, remoteDir, filter, recurse);        
    }

	/**
	 * @return Returns the countBeforeSleep.
	 */
	public int getCountBeforeSleep() {
		return recursiveOperations.getCountBeforeSleep();
	}

	/**
	 * @param countBeforeSleep The countBeforeSleep to set.
	 */
	public void setCountBeforeSleep(int countBeforeSleep) {
		recursiveOperations.setCountBeforeSleep( countBeforeSleep);
	}

	/**
	 * @return Returns the sleepEnabled.
	 */
	public boolean isSleepEnabled() {
		return recursiveOperations.isSleepEnabled();
	}

	/**
	 * @param sleepEnabled The sleepEnabled to set.
	 */
	public void setSleepEnabled(boolean sleepEnabled) {
		recursiveOperations.setSleepEnabled(sleepEnabled);
	}

	/**
	 * @return Returns the sleepTime.
	 */
	public int getSleepTime() {
		return recursiveOperations.getSleepTime();
	}

	/**
	 * @param sleepTime The sleepTime to set.
	 */
	public void setSleepTime(int sleepTime) {
		recursiveOperations.setSleepTime(sleepTime);
	}
	
}
