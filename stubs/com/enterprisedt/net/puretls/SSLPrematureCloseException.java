/* Replacement for the PureTLS class SSLPrematureCloseException used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

/**
 * The peer closed the connection without sending close_notify.
 */
public class SSLPrematureCloseException extends SSLException {

    private static final long serialVersionUID = 1L;

    public SSLPrematureCloseException(String msg) {
        super(msg);
    }
}
