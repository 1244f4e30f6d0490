/* Replacement for the edtFTPj/PRO class SCPClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.j2ssh.SshClient;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SSH part of the SSH clients: server, authentication, host key validation
 * and counters. SSHFTPClient does the transfers over SFTP; SCP transfers are
 * left to subclasses.
 */
public abstract class SCPClient {

    private static Logger log = Logger.getLogger("SCPClient");

    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    private final String id = Integer.toString(ID_COUNTER.incrementAndGet());

    /** the SSH connection, replaced after each quit */
    protected SshClient ssh = new SshClient();

    protected int uploadCount = 0;

    protected int downloadCount = 0;

    protected int deleteCount = 0;

    private final SSHFTPValidator validator = new SSHFTPValidator();

    private String remoteHost;

    private int remotePort = 22;

    private String user;

    private String password;

    /** private key file for public-key authentication, or null for a password */
    private String keyFile;

    private String keyPassphrase;

    public String getId() {
        return id;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) throws FTPException {
        checkConnection(false);
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) throws FTPException {
        checkConnection(false);
        this.remotePort = remotePort;
    }

    /**
     * Authenticate with a password (keyboard-interactive or password method).
     */
    public void setAuthentication(String user, String password) throws FTPException {
        checkConnection(false);
        this.user = user;
        this.password = password;
        this.keyFile = null;
    }

    /**
     * Authenticate with a private key file.
     *
     * @param passphrase the key's passphrase, or null if it has none
     */
    public void setAuthentication(String keyFile, String user, String passphrase) throws FTPException {
        checkConnection(false);
        this.user = user;
        this.keyFile = keyFile;
        this.keyPassphrase = passphrase;
        this.password = null;
    }

    /**
     * @return the validator of the server's host key
     */
    public SSHFTPValidator getValidator() {
        return validator;
    }

    /**
     * Opens the SSH connection, verifies the host key through the validator and authenticates.
     * On failure the connection is closed.
     */
    protected void connectSSH() throws IOException, FTPException {
        if (remoteHost == null) {
            throw new FTPException("Remote host not set");
        }
        log.debug("Connecting to " + remoteHost + ":" + remotePort + " as " + user);
        ssh.setIdentity(keyFile, keyPassphrase);
        KbiResponder kbi = password == null ? null
            : new KbiResponder(new SSHAuthPrompt[] { new SSHAuthPrompt("password", password) });
        ssh.connect(remoteHost, remotePort, user, password, kbi, validator.getHostKeyVerification());
    }

    protected void checkConnection(boolean shouldBeConnected) throws FTPException {
        if (shouldBeConnected && !connected()) {
            throw new FTPException("The client is not connected to a server");
        }
        if (!shouldBeConnected && connected()) {
            throw new FTPException("The client is already connected; this must be done before connecting");
        }
    }

    public abstract void setTimeout(int millis) throws FTPException;

    public abstract void connect() throws IOException, FTPException;

    public abstract boolean connected();

    public abstract String put(String localFile, String remoteFile) throws IOException, FTPException;

    public abstract void get(String localFile, String remoteFile) throws IOException, FTPException;

    public abstract void quit() throws IOException, FTPException;

    public abstract void quitImmediately() throws IOException, FTPException;

    public int getUploadCount() {
        return uploadCount;
    }

    public void resetUploadCount() {
        uploadCount = 0;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void resetDownloadCount() {
        downloadCount = 0;
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    public void resetDeleteCount() {
        deleteCount = 0;
    }
}
