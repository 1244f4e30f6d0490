/*
 * Wraps a JDBC Blob with a file name and an MD5 hash, each filled in lazily when not supplied.
 * getFilename guesses a missing suffix by sniffing up to the first 1024 bytes. getMd5Hash caches a
 * hash that it either takes from the delegate type or computes by streaming all the data through
 * generateMd5. Every mutator clears the cached hash, and free computes the hash before releasing
 * the delegate so the value stays available afterwards.
 */
package com.nortetix.database;

import com.nortetix.io.FileType;
import com.nortetix.io.FileTypes;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is an enhanced form of Blob, allowing the system to store some meta-data about the file,
 * such as the filename and MD5 hash for a file.
 */
public class BlobAndMetaData2 implements Blob {

    private static final Logger log = Logger.getLogger(BlobAndMetaData2.class.getName());

    @NotNull
    private final Blob delegate;
    /**
     * Starts as given and may be replaced by getFilename with a guessed name, so later calls reuse
     * that guess.
     */
    private String filename;
    /**
     * Cached hash; null means not yet known, while an empty string marks an empty or unreadable
     * blob.
     */
    private String _md5hash;
    private boolean didFree;

    public BlobAndMetaData2(@NotNull final Blob blob, @Nullable final String filename, @Nullable final String md5Hash) {
        this.didFree = false;
        this.delegate = blob;
        this.filename = filename;
        this._md5hash = md5Hash;
    }

    public String getFilename() {
        // A name containing a dot is treated as already having a suffix; otherwise a suffix is
        // guessed, e.g. with a guessed primary extension of txt the name notes becomes notes.txt
        // and null becomes Untitled.txt.
        if(filename == null || !filename.contains(".")) {
            // Figure out the filename as best we can
            if(filename == null) {
                filename = "Untitled";
            }

            try {
                // An empty blob keeps the bare name, and because that name has no dot, each later
                // call repeats this check.
                if (delegate.length() > 0) {
                    log.info("BLOB is missing a filename or suffix; will read the first 1K of data to guess its type");
                    InputStream beginningStream;

                    try {
                        beginningStream = delegate.getBinaryStream(1, 1024);
                    } catch (SQLException e) {
                        // Falls back to the whole stream when the delegate rejects a ranged read.
                        beginningStream = delegate.getBinaryStream();
                    }

                    try {
                        FileType fileType = FileTypes.guessTypeFromContents(beginningStream);

                        filename += "." + fileType.getPrimaryExtension();
                        log.info("Guessed file name is " + filename);
                    } finally {
                        beginningStream.close();
                    }
                }
            } catch (SQLException e) {
                // Read failures are only logged; the name is returned without a suffix, and the
                // guess is retried on the next call.
                log.log(Level.WARNING, "Could not get BLOB stream to determine filename", e);
            } catch (IOException e) {
                log.log(Level.WARNING, "Error reading BLOB data to determine filename", e);
            }
        }

        return filename;
    }

    @Override
    public int hashCode() {
        // Based on the content rather than on identity, so computing it may read the whole blob.
        return getMd5Hash().hashCode();
    }

    /**
     * Synchronized with the mutators, which reset the cached field under the same lock.
     */
    public synchronized String getMd5Hash() {
        if(_md5hash == null) {
            try {
                if(delegate instanceof UrlBlob) {
                    _md5hash = ((UrlBlob) delegate).getMd5hash();
                } else if (delegate instanceof StreamBlob) {
                    _md5hash = ((StreamBlob) delegate).getMD5();
                }

                // The hash carried by those delegate types may be null, in which case the content
                // is hashed here.
                if (_md5hash == null) {
                    if (delegate.length() == 0) {
                        _md5hash = "";
                    } else {
                        log.log(Level.FINE, "Calculating MD5 for " + toString() + "; length " + delegate.length());
                        try (InputStream stream = this.delegate.getBinaryStream()) {
                            _md5hash = generateMd5(stream);
                        }
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (SQLException | IOException e) {
                log.log(Level.WARNING, "Could not calculate MD5 hash for " + this, e);
                // Caching the empty string stops retries until a mutator clears the field;
                // toAuditableString then reports the blob as empty.
                _md5hash = "";
            }
        }

        return _md5hash;
    }

    public static String generateMd5(final InputStream stream) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        try (DigestInputStream dis = new DigestInputStream(stream, md)) {
            byte[] buffer = new byte[8192];

            // Reading to the end feeds every byte into the digest; closing the wrapper also closes
            // the caller's stream.
            while (dis.read(buffer) != -1) {}

            byte[] digest = md.digest();

            StringBuilder tmpHash = new StringBuilder();
            for (byte eachByte : digest) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 10a and then 0a, and byte -1 gives 1ff and then ff. The 16
                // digest bytes yield 32 lower-case hex characters.
                tmpHash.append(Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1));
            }

            return tmpHash.toString();
        }
    }


    @Override
    public String toString() {
        // Reads only the field and never the blob, so log messages such as the one in getMd5Hash
        // cannot trigger filename guessing.
        if (filename == null) {
            return "Untitled binary object " + delegate.hashCode();
        } else {
            return "Binary object '" + filename + "'";
        }
    }

    public String toAuditableString() {
        String tmpHash = getMd5Hash();

        if(StringUtils.isEmpty(tmpHash)) {
            return "[Empty]";
        } else {
            // Goes through getFilename, so a missing suffix is guessed at this point.
            return getFilename() + " (" + tmpHash.toUpperCase() + ")";
        }
    }

    // Delegate methods

    @Override public long length() throws SQLException { return delegate.length(); }
    @Override public byte[] getBytes(long pos, int length) throws SQLException {
        try {
            return delegate.getBytes(pos, length);
        } catch(SQLException e) {
            throw e;
        }
    }
    @Override public InputStream getBinaryStream() throws SQLException {
        try {
            return delegate.getBinaryStream();
        } catch(SQLException e) {
            throw e;
        }
    }
    @Override public long position(byte[] pattern, long start) throws SQLException { return delegate.position(pattern, start); }
    @Override public long position(Blob pattern, long start) throws SQLException { return delegate.position(pattern, start); }

    // Mutators, for which we also clear out the MD5 hash
    @Override public int setBytes(long pos, byte[] bytes) throws SQLException { synchronized(this) { this._md5hash = null; } return delegate.setBytes(pos, bytes); }
    @Override public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { synchronized (this) { this._md5hash = null; } return delegate.setBytes(pos, bytes, offset, len); }
    @Override public OutputStream setBinaryStream(long pos) throws SQLException { synchronized(this) { this._md5hash = null; } return delegate.setBinaryStream(pos); }
    @Override public void truncate(long len) throws SQLException { synchronized(this) { this._md5hash = null; } delegate.truncate(len); }

    @Override
    public void free() throws SQLException {
        if(didFree) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "This BLOB has already had free() called on it: " + this, new RuntimeException("Stack trace only"));
            }
        } else {
            try {
                // Computes and caches the hash while the delegate is still readable; any failure
                // is logged and freeing goes ahead.
                getMd5Hash();
            } catch (final Throwable t) {
                log.log(Level.WARNING, "Could not generate MD5 hash in free(). Will continue with the rest of the free() implementation. " + this, t);
            } finally {
                delegate.free();
                // If delegate.free() throws, this flag stays false, and a later free call tries
                // again.
                didFree = true;
            }
        }
    }

    @Override public InputStream getBinaryStream(long pos, long length) throws SQLException { return delegate.getBinaryStream(pos, length); }
}
