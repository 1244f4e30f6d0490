/* Replacement for the edtFTPj/PRO class SecureConnectionContext, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.ssl.SSLFTPCertificateStore;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The settings a SecureFileTransferClient connects with and applies to each operation, and its
 * connection state. The connect tasks build their clients from it.
 */
public class SecureConnectionContext {

    private volatile String remoteHost;

    /** 0 means the protocol's default port */
    private volatile int remotePort;

    private volatile Protocol protocol = Protocol.FTP;

    /** ms */
    private volatile int timeout = 60000;

    private volatile int networkBufferSize = 65536;

    private volatile FTPTransferType contentType = FTPTransferType.BINARY;

    private volatile boolean detectContentType;

    private volatile String userName;

    private volatile String password;

    /** bytes per second; 0 or less means no limit */
    private volatile int maxTransferRate = -1;

    private volatile boolean transferIntegrityCheck;

    private volatile boolean compressionPreferred;

    private volatile boolean changeIntoPathDirectory;

    private volatile boolean serverValidationEnabled;

    private volatile boolean keepAliveEnabled;

    private volatile String initialRemoteDirectory;

    /** the current remote directory; the tasks move each pooled connection there */
    private volatile String remoteDirectory;

    private volatile ProxySettings proxySettings;

    private volatile boolean connected;

    /** least time between progress notifications, in ms */
    private volatile long transferNotifyInterval = 250;

    /** root certificates that FTPS servers are validated against */
    private volatile SSLFTPCertificateStore sslServerCertificates;

    /** known_hosts file that SFTP servers are validated against */
    private volatile String sshKnownHosts;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getNetworkBufferSize() {
        return networkBufferSize;
    }

    public void setNetworkBufferSize(int networkBufferSize) {
        this.networkBufferSize = networkBufferSize;
    }

    public FTPTransferType getContentType() {
        return contentType;
    }

    public void setContentType(FTPTransferType contentType) {
        this.contentType = contentType;
    }

    public boolean getDetectContentType() {
        return detectContentType;
    }

    public void setDetectContentType(boolean detectContentType) {
        this.detectContentType = detectContentType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxTransferRate() {
        return maxTransferRate;
    }

    public void setMaxTransferRate(int maxTransferRate) {
        this.maxTransferRate = maxTransferRate;
    }

    public boolean isTransferIntegrityCheck() {
        return transferIntegrityCheck;
    }

    public void setTransferIntegrityCheck(boolean transferIntegrityCheck) {
        this.transferIntegrityCheck = transferIntegrityCheck;
    }

    public boolean isCompressionPreferred() {
        return compressionPreferred;
    }

    public void setCompressionPreferred(boolean compressionPreferred) {
        this.compressionPreferred = compressionPreferred;
    }

    public boolean changeIntoPathDirectory() {
        return changeIntoPathDirectory;
    }

    public void setChangeIntoPathDirectory(boolean changeIntoPathDirectory) {
        this.changeIntoPathDirectory = changeIntoPathDirectory;
    }

    public boolean isServerValidationEnabled() {
        return serverValidationEnabled;
    }

    public void setServerValidationEnabled(boolean serverValidationEnabled) {
        this.serverValidationEnabled = serverValidationEnabled;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        this.keepAliveEnabled = keepAliveEnabled;
    }

    public String getInitialRemoteDirectory() {
        return initialRemoteDirectory;
    }

    public void setInitialRemoteDirectory(String initialRemoteDirectory) {
        this.initialRemoteDirectory = initialRemoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    public void setProxySettings(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getTransferNotifyInterval() {
        return transferNotifyInterval;
    }

    public SSLFTPCertificateStore getSSLServerCertificates() {
        return sslServerCertificates;
    }

    public String getSSHKnownHosts() {
        return sshKnownHosts;
    }

    /**
     * Loads the PEM root certificates that FTPS servers will be validated against.
     */
    public void loadSSLServerValidation(String pemFile) throws FileNotFoundException, IOException, FTPException {
        SSLFTPCertificateStore store = new SSLFTPCertificateStore();
        store.importPEMFile(pemFile);
        this.sslServerCertificates = store;
    }

    /**
     * Sets the known_hosts file that SFTP servers will be validated against.
     */
    public void loadSSHServerValidation(String knownHosts) throws FileNotFoundException, IOException, FTPException {
        if (!new File(knownHosts).isFile()) {
            throw new FileNotFoundException(knownHosts);
        }
        this.sshKnownHosts = knownHosts;
    }
}
