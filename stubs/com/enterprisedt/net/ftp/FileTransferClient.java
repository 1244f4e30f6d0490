/* Replacement for the edtFTPj/PRO class FileTransferClient, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Only the static URL helper that SecureFileTransferClient calls.
 */
public class FileTransferClient {

    /** user for a URL without user info */
    static final String ANONYMOUS_USER = "anonymous";

    static final String ANONYMOUS_PASSWORD = "anonymous@";

    /**
     * Sets host, port (when the URL has one) and the URL-decoded user[:password] of a URL on a client.
     * A URL without user info logs in anonymously.
     */
    public static void prepareURLTransfer(URL url, FileTransferClientInterface client) throws FTPException, IOException {
        client.setRemoteHost(url.getHost());
        if (url.getPort() != -1) {
            client.setRemotePort(url.getPort());
        }
        String user = ANONYMOUS_USER;
        String password = ANONYMOUS_PASSWORD;
        String info = url.getUserInfo();
        if (info != null) {
            int colon = info.indexOf(':');
            user = decode(colon < 0 ? info : info.substring(0, colon));
            password = colon < 0 ? null : decode(info.substring(colon + 1));
        }
        client.setUserName(user);
        client.setPassword(password);
    }

    /** percent-decodes; a '+' in user info is a plus, not a space */
    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
