/*
 * A read-only java.sql.Blob whose bytes are fetched from a URL, with the stored username and
 * password applied to each connection through IOUtils. getBytes and getBinaryStream each open a
 * new connection through openStream, which sets 20-second timeouts and turns connection failures
 * into SQLException. length() reuses the most recent connection when there is one. The first time
 * a stream from getBinaryStream is read to its end, it stores an MD5 hex digest that getMd5hash
 * then returns. Streams handed out by getBinaryStream are recorded so free() can close them.
 */
package com.nortetix.database;

import com.nortetix.io.IOUtils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UrlBlob implements Blob {

    private static final Logger log = Logger.getLogger(UrlBlob.class.getName());

    @NotNull
    private final URL url;

    @NotNull
    private final String username;

    @NotNull
    private final String password;

    /**
     * Stays null until a wrapped stream from getBinaryStream reports end of stream. Once set,
     * getBinaryStream hands out the plain stream without hashing.
     */
    private String md5hash;

    /**
     * Set by every openConnection call, so length() can read the content length without connecting
     * again.
     */
    private URLConnection lastConnection;

    /**
     * Input streams we created, closed again in {@link #free()}.
     */
    private List<InputStream> binaryStreams;

    protected UrlBlob(@NotNull URL url, @Nullable String username, @Nullable String password) {
        this.binaryStreams = new ArrayList<InputStream>(1);
        this.url = url;
        username = (username != null) ? username : "";
        password = (password != null) ? password : "";
        this.username = username;
        this.password = password;
    }

    /**
     * @see java.sql.Blob#length()
     */
    public long length() throws SQLException {
        int length;

        try {
            // if we haven't already established a connection, do so now
            URLConnection connection = (lastConnection == null) ? openConnection() : lastConnection;
            length = connection.getContentLength();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }

        // getContentLength returns -1 when the size is unknown, and that is reported as an error
        // rather than returned as a length.
        if (length == -1) {
            throw new SQLException("Length is not available for this binary object");
        }

        return length;
    }

    /**
     * Opens its own stream and closes it in the finally block, so it is not added to
     * binaryStreams. For example, pos 11 with length 4 skips 10 bytes, then reads bytes 11 to 14.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        // pos is 1-based; i.e., the "first character" is sequence 1
        long pos0 = pos - 1;

        try {
            InputStream stream = openStream();

            try {
                if (pos0 > 0) {
                    long skipped = stream.skip(pos0);

                    // skip may move ahead by fewer bytes than asked, and a short skip fails here
                    // instead of being retried.
                    if (skipped != pos0) {
                        throw new IOException("Requested to read from position " + pos +
                                ", but could only skip " + skipped +
                                " bytes ahead in the stream");
                    }
                }

                byte[] result = new byte[length];
                int totalBytes = 0;

                // A single read may return fewer bytes than requested, so the loop keeps filling
                // from totalBytes until the array is full or the stream ends.
                while (totalBytes < length) {
                    int bytesRead = stream.read(result, totalBytes, length - totalBytes);
                    if (bytesRead == -1)
                        throw new EOFException(length + " bytes were requested from position " + pos +
                                ", but only " + totalBytes + " are available from that position.");

                    totalBytes += bytesRead;
                }

                return result;
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new SQLException("Could not get " + length + " bytes from position " + pos + ": " + e.getMessage(), e);
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        InputStream in = openStream();
        // The raw stream is recorded before any wrapping, so free() closes the underlying
        // connection stream.
        binaryStreams.add(in);

        // If we don't already have an MD5 hash, then we can pass back a DigestInputStream
        if (md5hash == null) {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Couldn't create MD5 digester", e);
            }

            final DigestInputStream dis = new DigestInputStream(in, md);

            // Every read variant goes through dis so each byte reaches the digest, and a -1 result
            // stores the finished hash. skip throws because skipped bytes would never be digested.
            return new FilterInputStream(dis) {

                @Override
                public long skip(long n) throws IOException {
                    throw new IllegalStateException("You cannot call skip on this stream because that will skip MD5 generation");
                }

                @Override
                public int read() throws IOException {
                    int result = dis.read();
                    if (result == -1) {
                        storeMD5Hash(md);
                    }
                    return result;
                }

                @Override
                public int read(byte b[]) throws IOException {
                    int result = dis.read(b);
                    if (result == -1) {
                        storeMD5Hash(md);
                    }
                    return result;
                }

                @Override
                public int read(byte b[], int off, int len) throws IOException {
                    int result = dis.read(b, off, len);
                    if (result == -1) {
                        storeMD5Hash(md);
                    }
                    return result;
                }
            };
        } else {
            return in;
        }
    }

    private void storeMD5Hash(MessageDigest md) {
        byte[] digest = md.digest();
        String tmpHash = "";

        for (byte aDigest : digest) {
            // Adding 0x100 always gives three hex digits, and substring(1) drops the leading 1,
            // leaving two lowercase digits per byte. For example, 0x0a gives 266, which is "10a"
            // and becomes "0a". The byte -1 masks to 255, gives 511 ("1ff"), and becomes "ff". The
            // 16 digest bytes make a 32-character string.
            tmpHash += Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1);
        }

        md5hash = tmpHash;
    }

    public String getMd5hash() {
        return md5hash;
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void truncate(long len) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * Closes the streams in the order they were handed out. The first IOException ends the loop
     * and is rethrown as an SQLException.
     */
    public void free() throws SQLException {
        try {
            for (InputStream stream : binaryStreams) {
                stream.close();
            }
        } catch (IOException e) {
            throw rethrowAsSQLException(e);
        }
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    private InputStream openStream() throws SQLException {
        try {
            URLConnection connection = openConnection();
            // Both timeouts are in milliseconds and are set before getInputStream, which is where
            // the connection is actually made.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            InputStream urlStream = null;

            try {
                urlStream = connection.getInputStream();
            } catch (IOException e) {
                log.log(Level.WARNING, "IOException trying to access URL " + url + ": " + e.toString());

                // Do a little cleanup so we return a useful error message to the user.
                // This will provide a generically useful error message if we can't find
                // a more detailed error message further down the road.
                if (url.getPath().startsWith("/fmi/xml/cnt/size%3A")) {
                    throw new SQLException("You cannot sync container fields inserted with the 'Store only a reference to the file' option selected.");
                } else if (connection instanceof HttpURLConnection) {
                    // For HTTP connections, IOUtils turns the failure into its own exception using
                    // the connection's response.
                    IOUtils.rethrowHttpException(e, (HttpURLConnection) connection);
                } else {
                    throw e;
                }
            }

            return urlStream;
        } catch (IOException e) {
            // Catches both the rethrown original exception and any I/O failure from opening the
            // connection.
            throw rethrowAsSQLException(e);
        }
    }

    protected URLConnection openConnection() throws IOException {
        URLConnection connection = url.openConnection();
        // Only the password length is logged, and only at FINE level.
        log.fine("Setting authorization header to username " + username + " and password length " +
                password.length());
        IOUtils.setRequestAuthentication(connection, username, password);
        lastConnection = connection;
        return connection;
    }

    /**
     * Always throws. The SQLException return type lets callers write "throw
     * rethrowAsSQLException(e)", so the compiler sees that branch end. The message is the
     * IOException's toString, and the IOException becomes the cause.
     */
    private SQLException rethrowAsSQLException(IOException e) throws SQLException {
        SQLException sqle = new SQLException(e.toString());
        sqle.initCause(e);
        throw sqle;
    }

    public String toString() {
        // The password is left out of the string form.
        return "UrlBlob{" +
               "url=" + url +
               ", username='" + username + '\'' +
               '}';
    }
}
