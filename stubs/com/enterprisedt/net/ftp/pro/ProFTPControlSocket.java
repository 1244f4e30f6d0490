/* Replacement for the edtFTPj/PRO class ProFTPControlSocket, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A control connection whose passive data connections follow the proxy settings.
 */
public class ProFTPControlSocket extends FTPControlSocket {

    protected ProxySettings proxySettings;

    public ProFTPControlSocket(ProxySettings proxySettings, InetAddress remoteAddr, StreamSocket controlSock,
                               int timeout, String encoding, FTPMessageListener messageListener)
        throws IOException, FTPException {
        super(remoteAddr, controlSock, timeout, encoding, messageListener);
        this.proxySettings = proxySettings;
    }

    @Override
    protected Socket connectDataSocket(String host, int port) throws IOException, FTPException {
        return (Socket) StreamSocketFactory.getConnectedSocket(host, port, timeout, proxySettings);
    }
}
