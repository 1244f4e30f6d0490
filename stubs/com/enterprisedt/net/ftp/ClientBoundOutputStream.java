/* Replacement for the edtFTPj/PRO class ClientBoundOutputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * An upload stream that disconnects its own client when it is closed (the URL helpers' streams).
 */
public class ClientBoundOutputStream extends FileTransferOutputStream {

    private final FileTransferOutputStream out;

    private final FileTransferClientInterface client;

    public ClientBoundOutputStream(FileTransferOutputStream out, FileTransferClientInterface client) {
        this.out = out;
        this.client = client;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            out.close();
        } finally {
            disconnect(client);
        }
    }

    static void disconnect(FileTransferClientInterface client) throws IOException {
        try {
            client.disconnect();
        } catch (FTPException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
