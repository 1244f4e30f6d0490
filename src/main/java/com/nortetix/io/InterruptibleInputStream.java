/*
 * Wraps an input stream so that array reads fail with InterruptedIOException once interrupt has
 * been called or the reading thread is interrupted, reporting how many bytes had been read. The
 * flag is volatile, so another thread may call interrupt to stop a reader.
 */
package com.nortetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public class InterruptibleInputStream extends FilterInputStream {

    private static final Logger log = Logger.getLogger(InterruptibleInputStream.class.getName());

    private int bytesTransferred;
    private volatile boolean interrupted;

    public InterruptibleInputStream(InputStream in) {
        super(in);
    }

    public void interrupt() {
        this.interrupted = true;
    }

    /**
     * Thread interruption is copied into the sticky flag, so every later read also throws, even if
     * the thread's own status is cleared.
     */
    private void checkInterruptStatus() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            this.interrupt();
        }
        if (this.interrupted) {
            log.log(Level.INFO, this.toString() + " interrupted!");
            final InterruptedIOException intrException = new InterruptedIOException("Interrupted");
            intrException.bytesTransferred = bytesTransferred;
            throw intrException;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        this.checkInterruptStatus();
        final int result = super.read(b, off, len);
        if (result > 0) {
            bytesTransferred += result;
        }
        return result;
    }

    public int getBytesTransferred() {
        return bytesTransferred;
    }

}
