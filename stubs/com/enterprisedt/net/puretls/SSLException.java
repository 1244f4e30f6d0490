/* Replacement for the PureTLS class SSLException used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import java.io.IOException;

/**
 * An SSL/TLS failure. The JSSE exception (or a CertificateVerifyException) that
 * caused it is kept as the inner throwable.
 */
public class SSLException extends IOException {

    private static final long serialVersionUID = 1L;

    public SSLException(String msg) {
        super(msg);
    }

    public SSLException(String msg, Throwable inner) {
        super(msg, inner);
    }

    /**
     * @return the throwable that caused this one, or null
     */
    public Throwable getInnerThrowable() {
        return getCause();
    }
}
