/* Replacement for the PureTLS class SSLSocket used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * A connected socket that can switch to TLS and back. Until {@link #startHandshake()}
 * (and after {@link #shutdownSSL()}) it reads and writes in the clear; in between,
 * through a client-mode JSSE socket layered over the same connection. Its streams
 * follow the switch, so readers and writers made on them before the handshake go on
 * working.
 */
public class SSLSocket extends Socket implements StreamSocket {

    private static Logger logger = Logger.getLogger("SSLSocket");

    private final SSLContext context;

    /** the connected plain socket */
    private final Socket socket;

    /** the name and port the TLS session is kept under */
    private final String host;

    private final int port;

    /** the TLS layer while it is active */
    private volatile javax.net.ssl.SSLSocket ssl;

    private String remoteHost;

    private boolean sendCloseNotify = true;

    private boolean waitOnClose;

    private boolean closed;

    private final InputStream in = new InputStream() {
        public int read() throws IOException {
            return current().getInputStream().read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return current().getInputStream().read(b, off, len);
        }

        public int available() throws IOException {
            return current().getInputStream().available();
        }
    };

    private final OutputStream out = new OutputStream() {
        public void write(int b) throws IOException {
            current().getOutputStream().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            current().getOutputStream().write(b, off, len);
        }

        public void flush() throws IOException {
            current().getOutputStream().flush();
        }
    };

    /**
     * Wraps a connected control socket. If the context's policy says so, the
     * handshake is done at once.
     */
    public SSLSocket(SSLContext context, StreamSocket socket) throws IOException {
        this(context, (Socket)socket,
             socket.getRemoteHost() != null ? socket.getRemoteHost() : socket.getInetAddress().getHostAddress(),
             ((Socket)socket).getPort());
        remoteHost = socket.getRemoteHost();
        if (context.getPolicy().handshakeOnConnectP()) {
            startHandshake();
        }
    }

    /**
     * Wraps a connected socket; the TLS session is kept under the given host and
     * port (data channels give the control connection's, so the session can be resumed).
     */
    public SSLSocket(SSLContext context, Socket socket, String host, int port) {
        this.context = context;
        this.socket = socket;
        this.host = host;
        this.port = port;
        this.waitOnClose = context.getPolicy().waitOnCloseP();
    }

    private Socket current() {
        javax.net.ssl.SSLSocket s = ssl;
        return s != null ? s : socket;
    }

    /**
     * Performs the TLS handshake. On failure the connection is closed.
     *
     * @throws SSLException the handshake failed; if the server's certificate was
     *         rejected, the inner throwable is a CertificateVerifyException
     */
    public void startHandshake() throws IOException {
        javax.net.ssl.SSLSocket s = context.createSocket(socket, host, port, false);
        try {
            s.startHandshake();
        } catch (IOException ex) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t instanceof CertificateVerifyException) {
                    throw new SSLException(t.getMessage(), t);
                }
            }
            throw new SSLException("SSL/TLS handshake failed: " + ex.getMessage(), ex);
        }
        ssl = s;
        logger.debug("Handshake done: " + s.getSession().getProtocol() + ", " + s.getSession().getCipherSuite());
    }

    /**
     * Sends close_notify and goes on in the clear (CCC).
     */
    public void shutdownSSL() throws IOException {
        javax.net.ssl.SSLSocket s = ssl;
        ssl = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * @return true while the TLS layer is active
     */
    public boolean isSecureMode() {
        return ssl != null;
    }

    /**
     * @return the server's chain as X509Certs, its own certificate first; empty
     *         before the handshake
     */
    public Vector getPeerCertificateChain() {
        Vector chain = new Vector();
        javax.net.ssl.SSLSocket s = ssl;
        if (s != null) {
            try {
                for (Certificate c : s.getSession().getPeerCertificates()) {
                    chain.add(new X509Cert((X509Certificate)c));
                }
            } catch (javax.net.ssl.SSLPeerUnverifiedException ex) {
                logger.debug("No peer certificates: " + ex.getMessage());
            }
        }
        return chain;
    }

    /** Whether {@link #close()} sends close_notify (default true). */
    public void setSendCloseNotify(boolean send) {
        sendCloseNotify = send;
    }

    /** Whether {@link #close()} waits for the peer's close_notify (default: the policy's). */
    public void setWaitOnClose(boolean wait) {
        waitOnClose = wait;
    }

    /**
     * Ends TLS (sending close_notify and waiting for the peer's, as set), then
     * closes the connection.
     */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        javax.net.ssl.SSLSocket s = ssl;
        try {
            if (s != null && sendCloseNotify) {
                if (waitOnClose) {
                    s.shutdownOutput();
                    InputStream sin = s.getInputStream();
                    byte[] buf = new byte[1024];
                    while (sin.read(buf) >= 0) {
                        // discard until the peer's close_notify
                    }
                }
                s.close();
            }
        } catch (IOException ex) {
            logger.debug("Error while closing SSL/TLS: " + ex.getMessage());
        } finally {
            socket.close();
        }
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isBound() {
        return socket.isBound();
    }

    public boolean isClosed() {
        return closed || socket.isClosed();
    }

    public String toString() {
        return "SSLSocket[" + (ssl != null ? "secure" : "clear") + "," + socket + "]";
    }
}
