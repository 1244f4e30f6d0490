/* Replacement for the PureTLS class SSLHandshake used by edtFTPj/PRO, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

/**
 * Protocol version names.
 */
public class SSLHandshake {

    /** version codes from 0x0300 (SSLv3) up, as JSSE names them */
    private static final String[] NAMES = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

    /**
     * @param version a version code such as 0x0303
     * @return the JSSE protocol name, e.g. "TLSv1.2", or "unknown"
     */
    public static String getVersionString(int version) {
        int i = version - 0x0300;
        return (i >= 0 && i < NAMES.length) ? NAMES[i] : "unknown";
    }
}
