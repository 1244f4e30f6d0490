/* Replacement for the edtFTPj/PRO class SftpFileOutputStream, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.ftp.FTPException;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Writes a remote file opened by {@link SftpSubsystemClient#openFile},
 * from its start or, to append, from its end.
 */
public class SftpFileOutputStream extends FilterOutputStream {

    private final SftpFile file;

    /**
     * @param parallel jsch always keeps several write requests in flight
     */
    public SftpFileOutputStream(boolean parallel, SftpFile file) throws FTPException {
        this(parallel, file, false);
    }

    public SftpFileOutputStream(boolean parallel, SftpFile file, boolean append) throws FTPException {
        super(file.getClient().put(file.getAbsolutePath(), append));
        this.file = file;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        super.close();
        file.close();
    }
}
