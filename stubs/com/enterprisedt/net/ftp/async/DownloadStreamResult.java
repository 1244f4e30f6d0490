/* Replacement for the edtFTPj/PRO class DownloadStreamResult, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FileTransferInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;

/**
 * The result of downloading a remote file as a stream. The task writes the download into a pipe that
 * getInputStream() reads; the pipe is closed when the task completes, so the reader always reaches the
 * end, where a failed or cancelled download throws an IOException. Closing the stream early stops the
 * download.
 */
public class DownloadStreamResult extends RemoteFileResult<Void> {

    private static final int PIPE_SIZE = 65536;

    private final PipedInputStream source = new PipedInputStream(PIPE_SIZE);

    private final PipedOutputStream sink;

    private final FileTransferInputStream in = new Stream();

    public DownloadStreamResult(String remoteFileName) {
        super(remoteFileName);
        try {
            sink = new PipedOutputStream(source);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public FileTransferInputStream getInputStream() {
        return in;
    }

    /**
     * @return where the task writes the download
     */
    public OutputStream getDestination() {
        return sink;
    }

    @Override
    public void notifyComplete() {
        super.notifyComplete();
        try {
            sink.close();
        } catch (IOException ignored) {
            // the reader has gone
        }
    }

    private class Stream extends FileTransferInputStream {

        @Override
        public int read() throws IOException {
            int b = source.read();
            if (b < 0) {
                checkStreamOutcome("Download");
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = source.read(b, off, len);
            if (n < 0) {
                checkStreamOutcome("Download");
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }

        /**
         * Closes the pipe, which stops a download still running, and waits for the task to end.
         */
        @Override
        public void close() throws IOException {
            source.close();
            awaitCompletion();
        }
    }
}
