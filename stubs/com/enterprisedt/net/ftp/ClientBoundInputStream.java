/* Replacement for the edtFTPj/PRO class ClientBoundInputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * A download stream that disconnects its own client when it is closed (the URL helpers' streams).
 */
public class ClientBoundInputStream extends FileTransferInputStream {

    private final FileTransferInputStream in;

    private final FileTransferClientInterface client;

    public ClientBoundInputStream(FileTransferInputStream in, FileTransferClientInterface client) {
        this.in = in;
        this.client = client;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            ClientBoundOutputStream.disconnect(client);
        }
    }
}
