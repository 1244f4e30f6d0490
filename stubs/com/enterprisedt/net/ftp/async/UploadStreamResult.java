/* Replacement for the edtFTPj/PRO class UploadStreamResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.enterprisedt.net.ftp.WriteMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;

/**
 * The result of uploading a stream to a remote file. What is written to getOutputStream() goes through a
 * pipe that the task reads; close() ends the upload, waits for the task and throws its error, if any.
 * The pipe is closed when the task completes, so writing to a failed upload throws rather than blocks.
 */
public class UploadStreamResult extends RemoteFileResult<Void> {

    private static final int PIPE_SIZE = 65536;

    private final WriteMode writeMode;

    private final PipedInputStream source = new PipedInputStream(PIPE_SIZE);

    private final PipedOutputStream sink;

    private final FileTransferOutputStream out = new Stream();

    public UploadStreamResult(String remoteFileName, WriteMode writeMode) {
        super(remoteFileName);
        this.writeMode = writeMode;
        try {
            sink = new PipedOutputStream(source);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    public FileTransferOutputStream getOutputStream() {
        return out;
    }

    /**
     * @return where the task reads the upload from
     */
    public InputStream getSource() {
        return source;
    }

    @Override
    public void notifyComplete() {
        super.notifyComplete();
        try {
            source.close();
        } catch (IOException ignored) {
            // cannot happen
        }
    }

    private class Stream extends FileTransferOutputStream {

        @Override
        public void write(int b) throws IOException {
            try {
                sink.write(b);
            } catch (IOException ex) {
                throw failed(ex);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                sink.write(b, off, len);
            } catch (IOException ex) {
                throw failed(ex);
            }
        }

        @Override
        public void flush() throws IOException {
            sink.flush();
        }

        @Override
        public void close() throws IOException {
            sink.close();
            checkStreamOutcome("Upload");
        }

        /** a write fails when the task has ended: report the task's error */
        private IOException failed(IOException ex) throws IOException {
            if (isCompleted()) {
                checkStreamOutcome("Upload");
            }
            return ex;
        }
    }
}
