/* Replacement for the edtFTPj/PRO class SSLFTPCipherSuite, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLPolicy;

/**
 * A cipher suite, by its IANA code.
 */
public class SSLFTPCipherSuite {

    private final int code;

    private SSLFTPCipherSuite(int code) {
        this.code = code;
    }

    public static SSLFTPCipherSuite getCipherSuite(int code) {
        return new SSLFTPCipherSuite(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the JSSE name
     * @throws SSLException the code is not a suite that can be chosen
     */
    public String getName() throws SSLException {
        return SSLPolicy.getCipherSuiteName(code);
    }

    public String toString() {
        try {
            return getName();
        } catch (SSLException ex) {
            return "0x" + Integer.toHexString(code);
        }
    }
}
