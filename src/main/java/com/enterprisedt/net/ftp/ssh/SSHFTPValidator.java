package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import com.enterprisedt.net.j2ssh.transport.InvalidHostFileException;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKeyFile;
import com.enterprisedt.util.debug.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  <p>
 *  Provides host validation during connection to SSHFTPClient. Validation
 *  is based on known hosts loaded from a file or an input stream.
 *  </p>
 *  <p>
 *  If host validation is enabled and the host is not listed in the known
 *  hosts, or its key uses an unknown algorithm, one of the validate()
 *  methods is called. By default these deny the host; subclasses of
 *  SSHFTPValidator may over-ride them to perform whatever verification
 *  is appropriate.
 *  </p>
 *  <p>
 *  If the host is known but its key doesn't match, a warning is logged.
 *  </p>
 */
public class SSHFTPValidator
{
	/** logging class */
	private static Logger log = Logger.getLogger("SSHFTPValidator");

	/** verifier for the public key of host */
	private AbstractKnownHostsKeyVerification verification = null;
	
	/** Should host key validation be used? */
	private boolean hostValidationEnabled = true;

	/** public key of the connected host */
    private SSHFTPPublicKey hostPublicKey = null;
	
	public SSHFTPValidator()
	{
		verification = createVerification();
	}

    /**
     * If true causes known hosts to consider the port when comparing hosts.
     * It is important to note that the host MUST be specifed with the port in
     * the form:-
     * [myhost.example]:1234 blah blah
     *
     * @return if ports are treated as significant
     */
    public boolean isPortsInKnownHosts() {
    	return verification.isPortsInKnownHosts();
    }
    
    /**
     * If set to true causes known hosts to consider the port when comparing hosts.
     * It is important to note that the host MUST be specifed with the port in
     * the form:-
     * [myhost.example]:1234 blah blah
     *
     * @param portsInKnownHosts if ports are treated as significant
     */
    public void setPortsInKnownHosts(boolean portsInKnownHosts) {
    	verification.setPortsInKnownHosts(portsInKnownHosts);
    }
	
	/**
	 * Open a known hosts file that will be used for host verification in 
	 * SSH2.
	 * 
	 * @param hostsFileName known hosts file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void loadKnownHosts(String hostsFileName) 
	    throws FileNotFoundException, IOException {
	    
	    log.debug("Loading known hosts file " + hostsFileName);
	    
		verification.parse(hostsFileName);
	}

    /**
     * Load an input stream that will be used for host verification in
     * SSH2.
     *
     * @param hostsStream stream
     * @throws IOException
     */
    public void loadKnownHosts(InputStream hostsStream) throws IOException {
        log.debug("Loading known hosts from stream");
        verification.parse(hostsStream);
    }
	
    /**
     * Save the host file from the Host verification
     * 
     * @throws IOException
     */
    public void saveKnownHosts() throws IOException {
        log.debug("Saving to known hosts file " + 
            verification.getKnownhosts());
        verification.saveHostFile();
    }
    
    /**
     * Save the host file from the Host verification.
     * 
     * @param knownHosts The known hosts file name to save to
     * 
     * @throws IOException
     */
    public void saveKnownHosts(String knownHosts) throws IOException {
        log.debug("Saving to known hosts file " + knownHosts);
        verification.saveHostFile(knownHosts);
    }

	/**
	 * Add a host to the list of known hosts.
	 * 
	 * @param hostname host to add
	 * @param publicKeyFile path to an SSH public key file.
     * @exception IOException
     * @exception InvalidSshKeyException
	 */	
	public void addKnownHost(String hostname, String publicKeyFile)
	    throws IOException, InvalidSshKeyException	    
	{
		log.debug("Adding known host '" + hostname + "'");
		
        SshPublicKeyFile file = 
            SshPublicKeyFile.parse(new File(publicKeyFile));	
        verification.allowHost(hostname, file.toPublicKey(), false);
	}
	
	/**
	 * Add a host to the list of known hosts. 
	 * 
	 * @param hostname host to add
	 * @param publicKey to add
	 * @exception InvalidHostFileException
	 * @exception InvalidSshKeyException
	 */	
	public void addKnownHost(String hostname, SSHFTPPublicKey publicKey)
	    throws InvalidHostFileException, InvalidSshKeyException	    
	{
		log.debug("Adding known host '" + hostname + "'");
	    
        verification.allowHost(hostname, publicKey.getSshPublicKey(), false);
	}

	/**
	 * Add a host to the list of known hosts.
	 *
	 * @param hostname host to add
     * @param publicKeyStream stream containing an SSH public key
	 * @exception IOException
	 * @exception InvalidSshKeyException
	 */
	public void addKnownHost(String hostname, InputStream publicKeyStream)
	        throws IOException, InvalidSshKeyException
	{
			SshPublicKeyFile file =
					SshPublicKeyFile.parse(publicKeyStream);
			verification.allowHost(hostname, file.toPublicKey(), true);
	}

	/**
	 * Removes a known host
	 * 
	 * @param hostname
	 */
	public void removeKnownHost(String hostname) 
	{
	    verification.removeAllowedHost(hostname);
	}
	
	/**
	 * Removes all known hosts
	 */
	public void removeAllKnownHosts()
	{
	    verification.removeAllAllowedHosts();
	}
	
	/**
	 *  Called when the host for the associated connection is not listed in
	 *  the known host file, or its key uses an unknown algorithm.
	 *
	 *@param  hostname      Host name of server
	 *@param  publicKey     Fingerprint of the server's public key
	 *@param  verifiedHost  A flag indicating if this host is already known
	 *@return               True if the connection should accept the host otherwise
	 *      false.
	 */
	protected boolean validate( String hostname,
	                                         String publicKey,
	                                         boolean verifiedHost )
	{
	    if(verifiedHost)
		    log.debug("Denied " + hostname + ": Known host - Unknown algorithm.");
	    else
		    log.debug("Denied " + hostname + ": Unknown host.");
	    
	    // simply return false here, allowing subclasses to implement 
	    // a validation strategy that fits their needs
	    return false;
	}

	/**
	 *  Called when the host for the associated connection is not listed in
	 *  the known host file, or its key uses an unknown algorithm.
	 *
	 *@param  hostname      Host name of server
	 *@param  publicKey     Public key of server
	 *@param  verifiedHost  A flag indicating if this host is already known
	 *@return               True if the connection should accept the host otherwise
	 *      false.
	 */
	protected boolean validate( String hostname,
								SSHFTPPublicKey publicKey,
								boolean verifiedHost)
	{
		if(verifiedHost)
			log.debug("Denied " + hostname + ": Known host - Unknown algorithm.");
		else
			log.debug("Denied " + hostname + ": Unknown host.");

	    // simply return false here, allowing subclasses to implement 
	    // a validation strategy that fits their needs
		return false;
	}

	/**
	 * @return the known hosts verifier that delegates to this validator
	 */
	private AbstractKnownHostsKeyVerification createVerification()
	{
		return new AbstractKnownHostsKeyVerification() 
		{

			/* (non-Javadoc)
			 * @see com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification#verifyHost(java.lang.String, com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey)
			 */
			public boolean verifyHost(String host, SshPublicKey pk)
			        throws TransportProtocolException {

			    // cache the public key
			    hostPublicKey = new SSHFTPPublicKey(pk);
			    
			    // find out if we need to do the verification (base class)
			    if (hostValidationEnabled) {
			        return super.verifyHost(host, pk);
			    }
			    else {
			        return true;
			    }	    
			}
			    
            /* (non-Javadoc)
             * @see com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification#onHostKeyMismatch(java.lang.String, com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey, com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey)
             */
            public void onHostKeyMismatch(String hostname,
                    SshPublicKey allowedHostKey, SshPublicKey actualHostKey) throws TransportProtocolException {
                log.warn("Host-key mismatch: allowed host-key, '" + 
                    allowedHostKey.getFingerprint() + "', does not match actual host-key, '"
                    + actualHostKey.getFingerprint() + "'.");
            }

            /* (non-Javadoc)
             * @see com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification#onUnknownAlgorithm(java.lang.String, com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey)
             */
            public boolean onUnknownAlgorithm(String hostname, SshPublicKey pk) throws TransportProtocolException {
                return validate(hostname,
                		new SSHFTPPublicKey(pk),
                        false) || validate(hostname, pk.getFingerprint(), true);
            }

            /* (non-Javadoc)
             * @see com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification#onUnknownHost(java.lang.String, com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey)
             */
            public boolean onUnknownHost(String hostname, SshPublicKey pk) throws TransportProtocolException {
                return validate(hostname,
                						hostPublicKey,
                        				false) || validate(hostname, pk.getFingerprint(), false);
            }
		};
	}

	/**
	 * Get the host key verification used by this validator
	 * 
	 * @return HostKeyVerification
	 */
	HostKeyVerification getHostKeyVerification() {
		return verification;
	}

	/**
	 * Is SSH host validation enabled?
	 * 
	 * @return boolean
	 */
	public boolean isHostValidationEnabled() {
		return hostValidationEnabled;
	}

	/**
	 * Set the use of SSH host validation
	 * 
	 * @param hostValidationEnabled
	 *            boolean
	 */
	public void setHostValidationEnabled(boolean hostValidationEnabled) {
		this.hostValidationEnabled = hostValidationEnabled;
	}
	
	/**
	 * Get the known hosts.
	 * 
	 * @return Hashtable map of hosts
	 */
	public Hashtable getKnownHosts() {
		Hashtable knownHosts = new Hashtable();
        
        for(Iterator iter = verification.getKnownHostEntries().iterator(); iter.hasNext();) {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry 
                = (AbstractKnownHostsKeyVerification.KnownHostsEntry)iter.next();
            if(entry instanceof AbstractKnownHostsKeyVerification.HostEntry) {
                AbstractKnownHostsKeyVerification.HostEntry e 
                    = (AbstractKnownHostsKeyVerification.HostEntry)entry;
                String hostname = e.getHostName();
                Hashtable hostKeys = (Hashtable)knownHosts.get(hostname);
                if(hostKeys == null) {
                    hostKeys = new Hashtable();
                    knownHosts.put(hostname, hostKeys);
                }
                SshPublicKey key = e.getPublicKey();
                hostKeys.put(key.getAlgorithmName(), key.getFingerprint());
            }
        }
        return knownHosts;
	}

	/**
	 * Get all known hostnames.
	 * 
	 * @return String[] array of known host names.
	 */
	public String[] getKnownHostnames() {
	    Set ret = new HashSet();
	    for(Iterator iter = verification.getKnownHostEntries().iterator(); iter.hasNext();) {
	        AbstractKnownHostsKeyVerification.KnownHostsEntry entry 
	            = (AbstractKnownHostsKeyVerification.KnownHostsEntry)iter.next();
	        if(entry instanceof AbstractKnownHostsKeyVerification.HostEntry) {
	            ret.add(((AbstractKnownHostsKeyVerification.HostEntry)entry).getHostName());
	        } else if(entry instanceof AbstractKnownHostsKeyVerification.HashedHostEntry) {
	            ret.add(((AbstractKnownHostsKeyVerification.HashedHostEntry)entry).getHashedHostName());
	        }
	    }
	    String[] hostNames = new String[ret.size()];
	    return (String[]) ret.toArray(hostNames);
	}

	/**
	 * Get the known host keys for the hostname supplied.
	 * 
	 * @param hostname
	 * @return SSHFTPPublicKey[] known host keys
	 */
	public SSHFTPPublicKey[] getKnownHostKeys(String hostname) {
	    List ret = new ArrayList();
	    for(Iterator iter = verification.getKnownHostEntries().iterator(); iter.hasNext();) {
	        AbstractKnownHostsKeyVerification.KnownHostsEntry entry 
	            = (AbstractKnownHostsKeyVerification.KnownHostsEntry)iter.next();
            try {
                if(entry.matches(hostname))
                	ret.add(new SSHFTPPublicKey(entry.getPublicKey()));
            } catch(InvalidHostFileException e) {
                log.warn("matching failed: " + e.getMessage());
            }
	    }
	    SSHFTPPublicKey[] rettab = new SSHFTPPublicKey[ret.size()];
	    return (SSHFTPPublicKey[]) ret.toArray(rettab);
	}
	
	/**
	 * Get the public key used by the connected host to identify itself
	 * 
	 * @return SSHFTPPublicKey
	 */
	public SSHFTPPublicKey getHostPublicKey() {
	    return hostPublicKey;
	}
}
