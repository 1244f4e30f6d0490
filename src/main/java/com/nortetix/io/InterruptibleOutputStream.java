/*
 * Wraps an output stream so that writes fail with InterruptedIOException once interrupt has been
 * called or the writing thread is interrupted, carrying the count of bytes written so far. Once
 * set, the flag stays set, so every later write throws too.
 */
package com.nortetix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public class InterruptibleOutputStream extends FilterOutputStream {

    private static final Logger log = Logger.getLogger(InterruptibleOutputStream.class.getName());

    private boolean interrupted;
    protected volatile int bytesTransferred;

    public InterruptibleOutputStream(OutputStream out) {
        super(out);
    }

    public void interrupt() {
        this.interrupted = true;
    }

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
    public void write(byte[] b, int off, int len) throws IOException {
        this.checkInterruptStatus();
        // FilterOutputStream writes the array one byte at a time through write(int), so the check
        // and the count there run for each byte.
        super.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        this.checkInterruptStatus();
        super.write(b);
        // Counted only after the underlying write returns, so a byte whose write threw is not
        // included.
        bytesTransferred++;
    }

    public synchronized int getBytesTransferred() {
        return bytesTransferred;
    }
}
