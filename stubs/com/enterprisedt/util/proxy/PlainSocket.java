/* Replacement for part of edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

import java.net.Socket;

/**
 * A direct (no proxy, no encryption) connection.
 */
class PlainSocket extends Socket implements StreamSocket {

    private String remoteHost;

    public boolean isSecureMode() {
        return false;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }
}
