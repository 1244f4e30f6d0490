/* Replacement for the edtFTPj/PRO interface StreamSocket, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A connected socket, direct or through a proxy. Apart from the last three members
 * these are the java.net.Socket methods the FTP code needs.
 */
public interface StreamSocket {

    InetAddress getInetAddress();

    InetAddress getLocalAddress();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void setSoTimeout(int timeout) throws SocketException;

    void close() throws IOException;

    /**
     * @return true if the socket is encrypted
     */
    boolean isSecureMode();

    /**
     * @return the host this socket was asked to reach
     */
    String getRemoteHost();

    void setRemoteHost(String remoteHost);
}
