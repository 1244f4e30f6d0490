/*
 * Handles one HTTP exchange over an already accepted socket. The request line, headers and any
 * query or form parameters are parsed the first time headers or parameters are asked for, then
 * kept in two maps. A response is set up through the setters: status, mime type, custom headers,
 * body and length, or a full header string. sendResponse writes the header once through
 * getOutputStream, copies the body and closes the socket. sendMissingResponse and sendNoResponse
 * write fixed 404 and 204 replies instead; every send method closes the socket, so an instance
 * serves one exchange.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer {
    private static final Logger log = Logger.getLogger(HttpServer.class.getName());

    private Socket theSocket;
    private Map<String, String> headerMap = null;
    private Map<String, String> parameterMap = null;
    /**
     * Zero leaves the socket's read timeout as it is; any other value is set in milliseconds
     * before the request is read.
     */
    private int timeout = 0;
    private String responseHeader = null;
    private String mimeType;
    private InputStream responseStream;
    /**
     * A value of zero or less produces no Content-Length header in the default header.
     */
    private long contentLength = 0;
    private BufferedInputStream in = null;
    private Map<String, String> customResponseHeaders;
    private String statusMessage = "200 OK";
    /**
     * Set once the header is written, so further getOutputStream calls do not write it again.
     */
    private boolean headersWritten;

    public HttpServer(Socket input) {
        theSocket = input;
    }

    public void setTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    public Map getParameters() {
        // Only the first call parses; later calls return the same map, even when parsing stopped
        // partway.
        readRequest();
        return parameterMap;
    }

    public Map<String, String> getHeaders() {
        readRequest();
        return headerMap;
    }

    /*
        This is the 'Authorization' header.
     */
    public String getUsername() {
        return usernameAndPasswordForEncodedAuthHeader(getHeaders().get("authorization"))[0];
    }

    /*
        This is the 'Authorization' header.
     */
    public String getPassword() {
        return usernameAndPasswordForEncodedAuthHeader(getHeaders().get("authorization"))[1];
    }


    public BufferedInputStream getInputStream() throws IOException {
        // After readRequest has run this returns the buffered stream the headers were read from,
        // so bytes it already buffered are not lost.
        if (in == null) {
            in = new BufferedInputStream(theSocket.getInputStream());
        }
        return in;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setResponseString(String responseString) {
        if (responseString == null) {
            responseString = "";
        }
        // The length is the byte count in the platform charset, which can exceed the character
        // count; null or empty gives 0 and so no Content-Length header.
        byte[] responseBytes = responseString.getBytes();
        setResponseStream(
                new ByteArrayInputStream(responseBytes)
        );
        setContentLength(responseBytes.length);
    }

    public void sendResponse() throws IOException {
        OutputStream out = null;
        try {
            // Taking the stream writes the header first, so every header setter must be called
            // before this.
            out = getOutputStream();
            if (responseStream != null) {
                IOUtils.writeInputToOutput(responseStream, out, 64*1024);
                responseStream.close();
            }
        } finally {
            if (out != null) {
                // Output and socket are closed even when copying fails.
                out.close();
            }
            close();
        }
    }

    public void sendMissingResponse() throws IOException {
        OutputStream out = null;
        try {
            // Writes straight to the socket, ignoring the configured header and the written flag.
            out = theSocket.getOutputStream();
            String missingMessage =
                    "HTTP/1.1 404 NotFound\r\n" +
                    "Connection: close\r\n" +
                    "Content-Type: text/html; charset=iso-8859-1\r\n" +
                    "Content-Length: 0\r\n" +
                    "\r\n";
            out.write(missingMessage.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
            close();
        }
    }

    public void sendNoResponse() throws IOException {
        OutputStream out = null;
        try {
            out = theSocket.getOutputStream();
            String missingMessage =
                    "HTTP/1.1 204 No Response\r\n" +
                            "Content-Length: 0\r\n" +
                            "\r\n";
            out.write(missingMessage.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
            close();
        }
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
        theSocket.close();
    }

    public OutputStream getOutputStream() throws IOException {
        OutputStream out = theSocket.getOutputStream();
        if (!headersWritten) {
            out.write(responseHeader().getBytes());
            headersWritten = true;
        }
        return out;
    }

    public void closeSocket() throws IOException {
        theSocket.close();
    }

    /**
     * Sent as is, so it must hold its own status line and end with a blank CRLF line; status,
     * type, length and custom headers are then ignored.
     */
    public void setFullResponseHeader(String header) {
        responseHeader = header;
    }

    public void setResponseHeader(String headerKey, String headerValue) {
        if (customResponseHeaders == null) {
            customResponseHeaders = new HashMap<>();
        }
        customResponseHeaders.put(headerKey, headerValue);
    }

    public String getMethod() {
        return getHeaders().get("method");
    }

    public String getPath() {
        return getHeaders().get("path");
    }

    public String getRequest() {
        return getHeaders().get("request");
    }

    public String getProtocol() {
        return getHeaders().get("protocol");
    }


    private String responseHeader() {
        if (responseHeader != null) {
            return responseHeader;
        }

        return defaultResponseHeader();
    }

    private String defaultResponseHeader() {
        StringBuilder response = new StringBuilder();
        response.append("HTTP/1.1 " + statusMessage + "\r\n");
        // The custom header lookup uses the exact, case-sensitive key.
        if (getCustomResponseHeader("Content-Length") == null && contentLength > 0) {
            response.append("Content-Length: " + contentLength + "\r\n");
        }
        if (getCustomResponseHeader("Content-Type") == null) {
            response.append("Content-Type: " + mimeType() + "\r\n");
        }

        if (customResponseHeaders != null) {
            Set<Map.Entry<String, String>> entrySet = customResponseHeaders.entrySet();

            // Custom headers follow the built-in ones in hash map order, not the order they were
            // set.
            for (Map.Entry<String, String> entry : entrySet) {
                String eachKey = entry.getKey();
                String eachValue = entry.getValue();

                response.append(eachKey + ": " + eachValue + "\r\n");
            }
        }

        response.append("\r\n");
        return response.toString();
    }

    public void setStatusCode(int code) {
        // Only the number is kept, so 404 gives the status line "HTTP/1.1 404" with no reason
        // phrase; the default is "200 OK".
        statusMessage = String.valueOf(code);
    }

    private Object getCustomResponseHeader(String key) {
        if (customResponseHeaders == null) {
            return null;
        }
        return customResponseHeaders.get(key);
    }

    private String mimeType() {
        if (mimeType != null) {
            return mimeType;
        }

        return "text/html";
    }

    private void readRequest() {
        if (parameterMap == null) {
            // Replaces any custom headers set earlier, so setResponseHeader takes effect only
            // after the request has been read.
            customResponseHeaders = new HashMap<>();
            try {
                if (timeout != 0) {
                    theSocket.setSoTimeout(timeout);
                }

                in = new BufferedInputStream(theSocket.getInputStream());
                readHeaders(in);
            } catch (SocketException err) {
                log.log(Level.WARNING, "Timed out waiting for socket!", err);
            } catch (InterruptedIOException err) {
                log.log(Level.WARNING, "Interrupted while waiting for socket!", err);
            } catch (IOException err) {
                log.log(Level.WARNING, "IOException while waiting for socket!", err);
            }
        }
    }

    private void readHeaders(BufferedInputStream stream) throws IOException {
        headerMap = new HashMap<>();
        parameterMap = new HashMap<>();

        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(600);
        byte[] delimiter = "\r\n\r\n".getBytes();

        // Reads the header block up to the blank line into memory, so it can be parsed line by
        // line apart from the body.
        IOUtils.writeInputToOutput(stream, headerBytes, delimiter);
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headerBytes.toByteArray())));
        String firstLine = reader.readLine();

        if (firstLine == null) {
            firstLine = "";
        }
        // The request line splits on spaces into method, target and protocol, as in "GET /a?x=1
        // HTTP/1.1"; fewer than three tokens raise an IOException.
        StringTokenizer st = new StringTokenizer(firstLine, " ");
        if (st.hasMoreTokens()) {
            headerMap.put("method", st.nextToken());
        } else {
            throw new IOException("No method specified in HTTP request: " + firstLine);
        }

        if (st.hasMoreTokens()) {
            String request = st.nextToken();
            headerMap.put("request", request);
        } else {
            throw new IOException("No path specified in HTTP request: " + firstLine);
        }

        if (st.hasMoreTokens()) {
            headerMap.put("protocol", st.nextToken());
        } else {
            throw new IOException("No protocol specified in HTTP request: " + firstLine);
        }

        int marker;

        String request = headerMap.get("request");
        // Example: target "/a?x=1&y" stores path "/a" and parameters x=1 and y with an empty
        // value.
        if ((marker = request.indexOf('?')) == -1) {
            headerMap.put("path", request);
        } else {
            headerMap.put("path", request.substring(0, marker));
            String queryString = request.substring(marker + 1);
            addStringToParameterMap(queryString);
        }

        String eachLine;
        String eachKey = null;

        while ((eachLine = reader.readLine()).length() > 0) {
            try {
                if (eachLine.startsWith("\t")) {
                    // This is a continuation of the previous header field value.
                    String partialValue = headerMap.get(eachKey);
                    headerMap.put(eachKey, partialValue + eachLine.substring(1));
                } else {
                    // A line without a colon gives -1, so substring throws and the catch below
                    // logs and skips it.
                    marker = eachLine.indexOf(':');
                    // Names are case-insensitive:
                    eachKey = eachLine.substring(0, marker).trim().toLowerCase();
                    String eachValue = eachLine.substring(marker + 1).trim();
                    headerMap.put(eachKey, eachValue);
                }
            } catch (StringIndexOutOfBoundsException e) {
                log.warning(e.toString() + " while reading this line: " + eachLine);
            }
        }

        // Only the header's presence matters: the rest of the stream is read to its end as text
        // and parsed as form parameters, replacing query parameters of the same name.
        String contentLengthString = headerMap.get("content-length");
        if (contentLengthString != null) {
            String postString = IOUtils.inputStreamAsString(stream);
            addStringToParameterMap(postString);
        }
    }

    private void addStringToParameterMap(String queryString) {
        // Pairs split on '&' and are decoded; a pair without '=' gets an empty value and a
        // repeated name keeps the last one, so "a=1&b&a=3" gives a=3 and b="".
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreElements()) {
            String argument = (String) st.nextElement();

            String eachKey;
            String eachValue;
            int marker;
            if ((marker = argument.indexOf('=')) == -1) {
                eachKey = IOUtils.decode(argument);
                eachValue = "";
            } else {
                eachKey = IOUtils.decode(argument.substring(0, marker));
                eachValue = IOUtils.decode(argument.substring(marker + 1));
            }
            parameterMap.put(eachKey, eachValue);
        }
    }

    public static void main(String args[]) throws Exception {
        // Accepts one connection on port 4060 and answers with a bare 204 header; no response
        // stream is set, so no body follows.
        int whichPort = 4060;
        ServerSocket connector = new ServerSocket(whichPort);

        HttpServer server = new HttpServer(connector.accept());
        server.setFullResponseHeader("HTTP/1.1 204 No Response\r\n\r\n");
        server.sendResponse();
    }

    public static String[] usernameAndPasswordForEncodedAuthHeader(String encodedAuth) {
        // No header, or no space after the scheme word, gives two empty strings.
        if (encodedAuth == null || encodedAuth.indexOf(' ') == -1) {
            return new String[]{ "", "" };
        }

        // The scheme word before the first space, such as "Basic", is dropped and the rest is
        // base64-decoded.
        encodedAuth = encodedAuth.substring(encodedAuth.indexOf(' ') + 1);
        String decodedAuth = new String(IOUtils.base64Decode(encodedAuth));
        String username = null;
        String password = null;
        // The tokenizer splits at every colon and skips empty tokens, so "user:pa:ss" gives
        // password "pa" and "user:" leaves the password null.
        StringTokenizer st = new StringTokenizer(decodedAuth, ":");

        // A value starting with ':' has no username, so the username stays null
        // and the first element is the password.
        if (decodedAuth.startsWith(":")) {
            if (st.hasMoreElements()) {
                password = st.nextToken();
            }
        } else {
            if (st.hasMoreElements()) {
                username = st.nextToken();
            }
            if (st.hasMoreElements()) {
                password = st.nextToken();
            }
        }

        return new String[]{ username, password };
    }
}
