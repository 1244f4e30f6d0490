/*
 * Unit tests for three IOUtils helpers: encoding an ordered map into a query string, turning the
 * IOException from a failed HTTP request into an HttpIOException, and copying a stream up to and
 * including a delimiter. The HTTP test runs a JDK HttpServer on a free local port and stops it in
 * a finally block, so a failed assertion does not leave the server running.
 */
package com.nortetix.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IOUtilsTest {

    /** The AWS signer builds its canonical query with this: map order, RFC 3986, null as "key=". */
    @Test
    void urlEncodeMapKeepsOrderAndUsesAwsEncoding() {
        // A LinkedHashMap fixes the order, so the expected string can only match if urlEncodeMap
        // keeps insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("z key", "a/b c*~");
        map.put("acl", null);
        map.put("ü", "+");
        // The expected string shows the rules: space becomes %20 rather than "+", "/" and "*" are
        // escaped while "~" is kept, "ü" is percent-encoded as its two UTF-8 bytes, "+" becomes
        // %2B, and the null value leaves just "acl=".
        assertEquals("z%20key=a%2Fb%20c%2A~&acl=&%C3%BC=%2B", IOUtils.urlEncodeMap(map));
    }

    /** AwsRequest decides from the status whether to retry, so the rethrown exception must carry it. */
    @Test
    void rethrowHttpExceptionCarriesTheStatusAndErrorBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8);
            // Giving the body length sends a fixed Content-Length, so the client can read the
            // whole error body.
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/x").openConnection();
            // For a 403 status, HttpURLConnection.getInputStream throws an IOException. The error
            // body can still be read from the connection, which is what rethrowHttpException
            // needs.
            IOException original = assertThrows(IOException.class, conn::getInputStream);
            HttpIOException e = assertThrows(HttpIOException.class, () -> IOUtils.rethrowHttpException(original, conn));
            assertEquals(403, e.getResponseCode());
            assertEquals("<Error><Code>AccessDenied</Code></Error>", e.getErrorString());
            // assertSame checks that the original exception is kept as the cause itself, not a
            // copy of it.
            assertSame(original, e.getCause());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** HttpServer reads request headers with this; it must stop right after the first "\r\n\r\n". */
    @Test
    void delimiterCopyStopsAfterTheDelimiter() throws Exception {
        // The stray "\r" before "\r\n\r\n" makes a partial match that fails. The copy must still
        // find the delimiter, starting from the second "\r".
        ByteArrayInputStream in = new ByteArrayInputStream("GET / HTTP/1.0\r\r\n\r\nbody".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.writeInputToOutput(in, out, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("GET / HTTP/1.0\r\r\n\r\n", out.toString(StandardCharsets.US_ASCII));
        // "body" is still unread, so the copy did not read past the delimiter.
        assertEquals("body", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
}
