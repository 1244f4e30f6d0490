/* Replacement for the edtFTPj/PRO class HttpResponse, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A proxy's HTTP response header. It reads only up to the blank line, so the tunnelled
 * connection that follows is left untouched.
 */
public class HttpResponse extends HttpHeader {

    private final int status;

    public HttpResponse(InputStream in) throws IOException {
        startLine = readLine(in);
        String[] parts = startLine.split(" ", 3);
        try {
            status = Integer.parseInt(parts[1]);
        } catch (RuntimeException ex) {
            throw new IOException("Invalid HTTP response from proxy: " + startLine);
        }
        String line;
        while ((line = readLine(in)).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                putField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("Proxy closed the connection");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the realm of the Proxy-Authenticate field, or null
     */
    public String getAuthenticationRealm() {
        String auth = getHeaderField("Proxy-Authenticate");
        if (auth == null) {
            return null;
        }
        int i = auth.toLowerCase().indexOf("realm=");
        if (i < 0) {
            return null;
        }
        String realm = auth.substring(i + 6).trim();
        if (realm.startsWith("\"")) {
            int end = realm.indexOf('"', 1);
            return end > 0 ? realm.substring(1, end) : realm.substring(1);
        }
        int comma = realm.indexOf(',');
        return comma >= 0 ? realm.substring(0, comma) : realm;
    }

    /**
     * @return the scheme of the Proxy-Authenticate field (e.g. "Basic"), or null
     */
    public String getAuthenticationMethod() {
        String auth = getHeaderField("Proxy-Authenticate");
        if (auth == null) {
            return null;
        }
        int space = auth.indexOf(' ');
        return space >= 0 ? auth.substring(0, space) : auth;
    }
}
