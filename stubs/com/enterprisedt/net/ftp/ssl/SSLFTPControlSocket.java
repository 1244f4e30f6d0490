/* Replacement for the edtFTPj/PRO class SSLFTPControlSocket, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.pro.ProFTPControlSocket;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * The FTPS control connection. It goes secure at once (implicit FTPS) or when the
 * client calls {@link #performSSLHandshake()} after AUTH, and back to the clear after
 * CCC. Once PROT P is set, every data connection (passive or active) gets TLS in
 * client mode, kept under the control connection's host and port so that the server
 * can resume the control session.
 * <p>
 * Config flags (SSLFTPClient.ConfigFlags): 1 and 2 close the control and data
 * connections without close_notify; 4 and 8 do not wait for the server's
 * close_notify; 128 keeps data sessions apart from the control session. 64 has
 * no JSSE counterpart and is ignored.
 */
public class SSLFTPControlSocket extends ProFTPControlSocket {

    private static Logger logger = Logger.getLogger("SSLFTPControlSocket");

    private final SSLContext context;

    private final SSLSocket sslSocket;

    /** the name and port the TLS sessions are kept under */
    private final String sessionHost;

    private final int sessionPort;

    private final int configFlags;

    private boolean dataChannelPrivate;

    /**
     * @param socket the connected control socket, already secure in implicit mode
     * @param port the server's control port
     * @param implicit true for implicit FTPS
     * @param validator the client's validator (the context's verifier calls it)
     */
    public SSLFTPControlSocket(ProxySettings proxySettings, SSLContext context, SSLSocket socket,
                               InetAddress remoteAddr, int port, int timeout, boolean implicit,
                               int configFlags, SSLFTPValidator validator, String encoding,
                               FTPMessageListener messageListener)
        throws IOException, FTPException {
        super(proxySettings, remoteAddr, socket, timeout, encoding, messageListener);
        this.context = context;
        this.sslSocket = socket;
        this.sessionHost = socket.getRemoteHost() != null ? socket.getRemoteHost() : remoteAddr.getHostAddress();
        this.sessionPort = port;
        this.configFlags = configFlags;
        socket.setSendCloseNotify((configFlags & SSLFTPClient.ConfigFlags.DISABLE_CONTROL_SSL_CLOSURE) == 0);
        if ((configFlags & SSLFTPClient.ConfigFlags.DISABLE_CONTROL_WAIT_ON_CLOSE) != 0) {
            socket.setWaitOnClose(false);
        }
        if (implicit && !socket.isSecureMode()) {
            performSSLHandshake();
        }
    }

    /**
     * Performs the handshake on the control connection (after AUTH).
     *
     * @throws SSLFTPCertificateException the server's certificate was rejected
     * @throws SSLException the handshake failed otherwise
     */
    public void performSSLHandshake() throws IOException, FTPException {
        try {
            sslSocket.startHandshake();
        } catch (SSLException ex) {
            if (ex.getInnerThrowable() instanceof CertificateVerifyException) {
                CertificateVerifyException cvEx = (CertificateVerifyException)ex.getInnerThrowable();
                throw new SSLFTPCertificateException(cvEx.getMessage(), cvEx.getCertificates());
            }
            throw ex;
        }
    }

    /**
     * @return the server's chain as SSLFTPCertificates, its own first; empty
     *         while the control connection is in the clear
     */
    public Vector getCertificateChain() {
        Vector chain = new Vector();
        for (Object c : sslSocket.getPeerCertificateChain()) {
            chain.add(new SSLFTPCertificate(((X509Cert)c).getCertificate()));
        }
        return chain;
    }

    /**
     * @return true while the control connection is secure
     */
    public boolean isSSLActive() {
        return sslSocket.isSecureMode();
    }

    /**
     * Ends TLS on the control connection and goes on in the clear (CCC).
     */
    public void shutdownSSL() throws IOException {
        sslSocket.shutdownSSL();
    }

    /**
     * @param isPrivate true after PROT P, false after PROT C
     */
    public void setDataChannelPrivate(boolean isPrivate) {
        dataChannelPrivate = isPrivate;
    }

    @Override
    protected Socket wrapDataSocket(Socket sock) throws IOException {
        if (!dataChannelPrivate) {
            return sock;
        }
        boolean resume = (configFlags & SSLFTPClient.ConfigFlags.DISABLE_SESSION_RESUMPTION) == 0;
        SSLSocket data = new SSLSocket(context, sock,
            resume ? sessionHost : sock.getInetAddress().getHostAddress(), resume ? sessionPort : sock.getPort());
        data.setSendCloseNotify((configFlags & SSLFTPClient.ConfigFlags.DISABLE_DATA_SSL_CLOSURE) == 0);
        if ((configFlags & SSLFTPClient.ConfigFlags.DISABLE_DATA_WAIT_ON_CLOSE) != 0) {
            data.setWaitOnClose(false);
        }
        logger.debug("Securing data connection");
        data.startHandshake();
        return data;
    }
}
