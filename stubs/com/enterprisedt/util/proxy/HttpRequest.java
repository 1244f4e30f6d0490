/* Replacement for the edtFTPj/PRO class HttpRequest, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP request header, as sent to a proxy; toString() gives the text to send.
 */
public class HttpRequest extends HttpHeader {

    public void setHeaderBegin(String requestLine) {
        startLine = requestLine;
    }

    public void setHeaderField(String name, String value) {
        putField(name, value);
    }

    public void setBasicAuthentication(String user, String password) {
        String token = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        putField("Proxy-Authorization",
            "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
