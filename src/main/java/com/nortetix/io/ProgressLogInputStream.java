/*
 * Wraps an input stream and logs throughput after each progressInterval bytes read, to a given or
 * default logger and level. The read methods add to a running total and call logProgress, which
 * logs the bytes, duration and rate since the previous log line, then starts a new chunk. Closing
 * logs any remainder not yet reported.
 */
package com.nortetix.io;

import com.nortetix.format.ByteLengthFormat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class ProgressLogInputStream extends FilterInputStream {

    private static final Logger log = Logger.getLogger(ProgressLogInputStream.class.getName());
    private final int progressInterval;
    private final Logger whichLog;
    private final Level whatLevel;
    private final ByteLengthFormat format = new ByteLengthFormat();
    private long bytesRead = 0;
    // Byte total at which the next log line is due; starts at progressInterval.
    private long nextUpdate;
    private long chunkStartTimestamp;
    private long chunkStartBytes = 0;

    public ProgressLogInputStream(InputStream in, int progressInterval) {
        this(in, progressInterval, log, Level.INFO);
    }

    public ProgressLogInputStream(InputStream in, int progressInterval, Logger log, Level logLevel) {
        super(in);
        this.progressInterval = progressInterval;
        this.nextUpdate = progressInterval;
        this.chunkStartTimestamp = System.currentTimeMillis();
        this.whichLog = log;
        this.whatLevel = logLevel;
    }

    @Override
    public int read() throws IOException {
        final int result = super.read();
        if (result != -1) {
            bytesRead += 1;
            logProgress();
        }
        return result;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException {
        final int result = super.read(b);
        if (result != -1) {
            bytesRead += result;
            logProgress();
        }
        return result;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        final int result = super.read(b, off, len);
        if (result != -1) {
            bytesRead += result;
            logProgress();
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Lowering nextUpdate to the total makes logProgress report the final partial chunk;
        // nothing is logged if no bytes were read since the last line.
        if (bytesRead != chunkStartBytes) {
            nextUpdate = bytesRead;
            logProgress();
        }
    }

    private void logProgress() {
        if (bytesRead >= nextUpdate) {
            final long now = System.currentTimeMillis();
            final long duration = now - chunkStartTimestamp;
            final long bytesInChunk = bytesRead - chunkStartBytes;
            // Math.max avoids dividing by zero when the chunk took under a millisecond. Example:
            // with an interval of 1000, a read that brings the total to 1500 after 500 ms logs
            // 1500 bytes at 3000 per second and sets nextUpdate to 2500.
            final long bytesPerSecond = (bytesInChunk * 1000) / Math.max(1, duration);
            whichLog.log(whatLevel, "Streamed " + format.format(bytesInChunk) + " from InputStream in " +
                duration + " milliseconds ( " + format.format(bytesPerSecond) + " per second ) / total read: " +
                format.format(bytesRead));
            chunkStartBytes = bytesRead;
            nextUpdate = bytesRead + progressInterval;
            chunkStartTimestamp = now;
        }
    }

}
