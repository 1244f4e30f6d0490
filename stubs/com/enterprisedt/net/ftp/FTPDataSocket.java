/* Replacement for part of edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One data connection: a connected socket (passive mode) or a listening one that the
 * server connects to (active mode). The socket is accepted and handed to
 * {@link FTPControlSocket#wrapDataSocket(Socket)} on first use.
 */
public class FTPDataSocket {

    private final FTPControlSocket control;

    private final ServerSocket server;

    private Socket sock;

    private boolean ready;

    FTPDataSocket(FTPControlSocket control, Socket sock) {
        this.control = control;
        this.sock = sock;
        this.server = null;
    }

    FTPDataSocket(FTPControlSocket control, ServerSocket server) {
        this.control = control;
        this.server = server;
    }

    private Socket socket() throws IOException {
        if (!ready) {
            if (sock == null) {
                sock = server.accept();
            }
            sock.setSoTimeout(control.timeout);
            sock = control.wrapDataSocket(sock);
            ready = true;
        }
        return sock;
    }

    public InputStream getInputStream() throws IOException {
        return socket().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket().getOutputStream();
    }

    /**
     * Closes the connection and, in active mode, the listening socket.
     */
    public void close() throws IOException {
        try {
            if (sock != null) {
                sock.close();
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }
}
