/*
 * Exposes a file as a read-only JDBC Blob. The length is fixed at construction, and each read
 * opens a new FileInputStream. free closes the streams opened by getBinaryStream(), optionally
 * deletes the file and records where it was freed. After free, getBinaryStream() fails with an
 * IllegalStateException whose cause carries that recorded stack trace.
 */
package com.nortetix.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A BLOB backed by File data.
 */
public class FileBlob implements Blob {

    private static final Logger log = Logger.getLogger(FileBlob.class.getName());

    private final File file;
    private final boolean deleteOnFree;
    /**
     * Captured from the file once, so later changes to the file do not change length().
     */
    private final long length;
    /**
     * Only streams from getBinaryStream() are added here; the ranged variant does not register its
     * streams.
     */
    private final List<InputStream> streamsToClose = new LinkedList<>();
    /**
     * Non-null once free has run; kept as the cause for later failures, with freedTimestamp giving
     * the time of the free.
     */
    private RuntimeException freedStackTrace = null;
    private long freedTimestamp = -1;

    public FileBlob(final File file, final boolean deleteOnFree) {
        this.file = file;
        this.deleteOnFree = deleteOnFree;
        this.length = file.length();
    }

    @Override public long length() { return this.length; }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        if(freedStackTrace != null) {
            throw new IllegalStateException("getBinaryStream failed because free() has already been called on it at " + new Date(freedTimestamp) + ". Stack trace of what freed it is included as the cause.", freedStackTrace);
        }

        try {
            FileInputStream result = new FileInputStream(this.file);
            // Tracked so that free can close the stream even if the caller does not.
            streamsToClose.add(result);
            return result;
        } catch (FileNotFoundException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void free() throws SQLException {
        SQLException closeException = null;

        for(InputStream stream : streamsToClose) {
            try {
                stream.close();
            } catch (IOException e) {
                // Closing continues past failures; only the last failure is kept, and it is thrown
                // after cleanup finishes.
                closeException = new SQLException(e);
            }
        }

        if(this.deleteOnFree && file.exists()) {
            if(this.file.delete()) {
                log.fine("Deleted FileBlob temp file " + this.file.getAbsolutePath());
            } else {
                log.warning("Could not delete temp BLOB data file at " + this.file.getAbsolutePath());
            }
        }

        // Recorded before any close failure is thrown, so the blob counts as freed either way.
        this.freedStackTrace = new RuntimeException("FileBlob was freed, stack trace only");
        this.freedTimestamp = System.currentTimeMillis();

        if(closeException != null) {
            throw closeException;
        }
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        try (InputStream stream = getBinaryStream(pos, length)) {
            byte[] result = new byte[length];
            int totalBytesRead = 0;
            // read may return fewer bytes than requested, so the loop repeats until length bytes
            // are read or the file ends. If the file ends early, the remaining array entries stay
            // zero.
            while(totalBytesRead < length) {
                int bytesRead = stream.read(result, totalBytesRead, length - totalBytesRead);
                if(bytesRead == -1) {
                    break;
                }
                totalBytesRead += bytesRead;
            }

            return result;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        try {
            FileInputStream result = new FileInputStream(this.file);
            // Blob positions start at 1, so pos 1 skips nothing and pos 1025 skips the first 1024
            // bytes.
            long bytesToSkip = pos - 1;
            long actualBytesSkipped;

            while(bytesToSkip > 0) {
                actualBytesSkipped = result.skip(bytesToSkip);
                // skip may move less than requested or not at all; a zero result ends the loop
                // with an error instead of looping forever.
                if(actualBytesSkipped == 0) {
                    throw new IOException("Could not skip forard the requested amount of bytes (" + (pos - 1) + ")");
                }

                bytesToSkip -= actualBytesSkipped;
            }

            return result;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    // Not implemented yet

    @Override public long position(byte[] pattern, long start) { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @Override public long position(Blob pattern, long start) { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @Override public int setBytes(long pos, byte[] bytes) { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @Override public int setBytes(long pos, byte[] bytes, int offset, int len) { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @Override public OutputStream setBinaryStream(long pos) { throw new AbstractMethodError("This feature has not been implemented yet."); }
    @Override public void truncate(long len) { throw new AbstractMethodError("This feature has not been implemented yet."); }

}
