/* Replacement for the edtFTPj/PRO class StreamSocketFactory, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Opens connections, directly or through the HTTP proxy named in the settings.
 */
public final class StreamSocketFactory {

    private StreamSocketFactory() {
    }

    /**
     * @param host host to reach
     * @param port port to reach
     * @param timeout connect and read timeout in ms, 0 for none
     * @param settings proxy settings, null for a direct connection
     * @return the connected socket
     */
    public static StreamSocket getConnectedSocket(String host, int port, int timeout, ProxySettings settings)
        throws IOException, FTPException {
        if (host == null) {
            throw new FTPException("No remote host is set: call setRemoteHost() first");
        }
        StreamSocket sock;
        if (settings != null && settings.getProxyAddress() != null) {
            sock = HttpProxySocket.connectViaProxy(host, port, settings.getProxyAddress(), settings.getProxyPort(),
                settings.getProxyUserName(), settings.getProxyPassword(), timeout, "edtFTPj");
        } else {
            PlainSocket plain = new PlainSocket();
            plain.connect(new InetSocketAddress(host, port), timeout);
            plain.setRemoteHost(host);
            sock = plain;
        }
        sock.setSoTimeout(timeout);
        return sock;
    }
}
