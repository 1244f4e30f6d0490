package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream, URL and file helpers.
 */
public class IOUtils {
    private static final Logger log = Logger.getLogger(IOUtils.class.getName());

    /**
     * Copies the input to the output until the end of the input. Closes neither stream.
     *
     * @return the number of bytes copied
     */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies the input to the output up to and including the first occurrence of the delimiter, or to the end of
     * the input. Reads one byte at a time, so nothing after the delimiter is consumed.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, byte[] delimiter) throws IOException {
        byte[] window = new byte[delimiter.length];
        long count = 0;
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
            System.arraycopy(window, 1, window, 0, window.length - 1);
            window[window.length - 1] = (byte) b;
            if (++count >= delimiter.length && Arrays.equals(window, delimiter)) {
                return;
            }
        }
    }

    /** Reads the stream to its end. Does not close it. */
    public static byte[] inputStreamAsBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(in, out, 8192);
        return out.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text. Does not close it. */
    public static String inputStreamAsString(InputStream in) throws IOException {
        return new String(inputStreamAsBytes(in), StandardCharsets.UTF_8);
    }

    /** Appends everything the reader gives to the builder and returns the builder. Does not close the reader. */
    public static StringBuilder readerAsString(Reader reader, StringBuilder sb) throws IOException {
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb;
    }

    /** The response body of the connection as UTF-8 text. */
    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.log(Level.FINE, "Error while closing " + closeable, e);
        }
    }

    /** Like <code>new URL(spec)</code>, but a malformed URL is an IllegalArgumentException. */
    public static URL toUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** URL-encodes with UTF-8 (form encoding: a space becomes '+'). */
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** URL-decodes with UTF-8. */
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static byte[] base64Decode(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /**
     * Builds <code>key=value&amp;key=value</code> in the map's order, each key and value encoded as AWS signing
     * wants it (RFC 3986, see {@link AwsUrlEncoder}). A null value gives <code>key=</code>.
     */
    public static String urlEncodeMap(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(AwsUrlEncoder.encode(entry.getKey())).append('=');
            if (entry.getValue() != null) {
                sb.append(AwsUrlEncoder.encode(String.valueOf(entry.getValue())));
            }
        }
        return sb.toString();
    }

    /** Parses <code>key=value&amp;key=value</code> into a map in the same order. Null or empty gives an empty map. */
    public static Map<String, String> urlDecodeToMap(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int marker = pair.indexOf('=');
            if (marker == -1) {
                result.put(decode(pair), "");
            } else {
                result.put(decode(pair.substring(0, marker)), decode(pair.substring(marker + 1)));
            }
        }
        return result;
    }

    /** <code>String.format</code> with each argument URL-encoded first. */
    public static String urlEncoded(String format, Object... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            encoded[i] = encode(String.valueOf(args[i]));
        }
        return String.format(format, encoded);
    }

    /** Sends the text as UTF-8 request body and closes the request stream. */
    public static void postDataToUrlConnection(String data, URLConnection connection) throws IOException {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sets a Basic authorization header. */
    public static void setRequestAuthentication(URLConnection connection, String username, String password) {
        String credentials = username + ":" + password;
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Throws an {@link HttpIOException} that carries the connection's status code, error body and headers, with the
     * given exception as cause. If the connection has no status, the given exception itself is thrown.
     * Declared to return an exception so that callers can write <code>throw IOUtils.rethrowHttpException(..)</code>;
     * it never returns.
     */
    public static IOException rethrowHttpException(IOException e, HttpURLConnection connection) throws IOException {
        if (e instanceof HttpIOException) {
            throw e;
        }
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e2) {
            throw e;
        }
        if (responseCode == -1) {
            throw e;
        }
        String errorString = null;
        InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try {
                errorString = inputStreamAsString(errorStream);
            } catch (IOException e2) {
                log.log(Level.FINE, "Could not read error stream of " + connection.getURL(), e2);
            } finally {
                closeQuietly(errorStream);
            }
        }
        throw new HttpIOException(e, connection.getURL(), errorString, responseCode, connection.getHeaderFields());
    }

    /**
     * Connects on another thread and waits for it, so that an interrupt of this thread ends the wait.
     * On an interrupt an HTTP connection is disconnected.
     */
    public static void openConnectionInterruptibly(URLConnection connection) throws IOException, InterruptedException {
        final IOException[] failure = new IOException[1];
        Thread connector = new Thread("Connecting to " + connection.getURL()) {
            @Override
            public void run() {
                try {
                    connection.connect();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        };
        connector.setDaemon(true);
        connector.start();
        try {
            connector.join();
        } catch (InterruptedException e) {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            throw e;
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The first of java.io.tmpdir, the user's home and /tmp that is a writeable directory. */
    public static File findWriteableTempDirectory() {
        String[] candidates = {System.getProperty("java.io.tmpdir"), System.getProperty("user.home"), "/tmp"};
        for (String candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            File dir = new File(candidate);
            if (dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * The file itself if it does not exist, else a sibling that does not exist, named with a number before the
     * extension: <code>log.txt</code>, <code>log 2.txt</code>, <code>log 3.txt</code>...
     */
    public static File ensureUniqueFilename(File file) {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File result;
        int i = 2;
        do {
            result = new File(file.getParentFile(), base + " " + i++ + extension);
        } while (result.exists());
        return result;
    }
}
