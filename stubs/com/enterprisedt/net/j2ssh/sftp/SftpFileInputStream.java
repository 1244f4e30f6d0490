/* Replacement for the edtFTPj/PRO class SftpFileInputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a remote file opened by {@link SftpSubsystemClient#openFile}. Bytes
 * skipped before the first read are not fetched (resume).
 */
public class SftpFileInputStream extends InputStream {

    private final SftpFile file;

    private long skip = 0;

    private InputStream in;

    public SftpFileInputStream(SftpFile file) {
        this.file = file;
    }

    private InputStream in() throws IOException {
        if (in == null) {
            try {
                in = file.getClient().get(file.getAbsolutePath(), skip);
            } catch (FTPException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }
        return in;
    }

    @Override
    public long skip(long n) throws IOException {
        if (in == null) {
            skip += n;
            return n;
        }
        return in.skip(n);
    }

    @Override
    public int read() throws IOException {
        return in().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
        file.close();
    }
}
