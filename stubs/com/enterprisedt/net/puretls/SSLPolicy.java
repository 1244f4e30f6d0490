/* Replacement for the PureTLS policy class used by edtFTPj/PRO (reached through SSLContext.getPolicy()), which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.puretls;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings an {@link SSLContext} applies to the sockets it makes. Versions are
 * codes from 0x0300 (SSLv3) to 0x0304 (TLSv1.3); cipher suites are IANA codes.
 */
public class SSLPolicy {

    /** IANA codes and JSSE names of the cipher suites that can be chosen by code */
    private static final Object[][] CIPHER_SUITES = {
        {0x1301, "TLS_AES_128_GCM_SHA256"},
        {0x1302, "TLS_AES_256_GCM_SHA384"},
        {0x1303, "TLS_CHACHA20_POLY1305_SHA256"},
        {0xC02B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"},
        {0xC02C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"},
        {0xC02F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
        {0xC030, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
        {0xCCA8, "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"},
        {0xCCA9, "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256"},
        {0x009E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"},
        {0x009F, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"},
        {0xC027, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"},
        {0xC028, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"},
        {0xC013, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"},
        {0xC014, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
        {0x009C, "TLS_RSA_WITH_AES_128_GCM_SHA256"},
        {0x009D, "TLS_RSA_WITH_AES_256_GCM_SHA384"},
        {0x003C, "TLS_RSA_WITH_AES_128_CBC_SHA256"},
        {0x003D, "TLS_RSA_WITH_AES_256_CBC_SHA256"},
        {0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA"},
        {0x0035, "TLS_RSA_WITH_AES_256_CBC_SHA"},
    };

    private boolean handshakeOnConnect = true;

    private boolean waitOnClose = true;

    private boolean acceptUnverifiable = false;

    /** none chosen (empty): the JDK's default suites */
    private int[] cipherSuites = new int[0];

    private boolean ssl3Disabled = true;

    private int minVersion = 0x0301;

    /** TLSv1.3 unless a lower maximum is set */
    private int maxVersion = 0x0304;

    /**
     * @return the JSSE name of a cipher suite
     * @throws SSLException the code is not one that can be chosen
     */
    public static String getCipherSuiteName(int code) throws SSLException {
        for (Object[] suite : CIPHER_SUITES) {
            if ((Integer)suite[0] == code) {
                return (String)suite[1];
            }
        }
        throw new SSLException("Unknown cipher suite 0x" + Integer.toHexString(code));
    }

    /** Whether the socket handshakes as soon as it is made (implicit FTPS). */
    public void handshakeOnConnect(boolean on) {
        handshakeOnConnect = on;
    }

    public boolean handshakeOnConnectP() {
        return handshakeOnConnect;
    }

    /** Whether closing waits for the peer's close_notify. */
    public void waitOnClose(boolean wait) {
        waitOnClose = wait;
    }

    public boolean waitOnCloseP() {
        return waitOnClose;
    }

    /** If true, any peer certificate is accepted, without asking the verifier. */
    public void acceptUnverifiableCertificates(boolean accept) {
        acceptUnverifiable = accept;
    }

    public boolean acceptUnverifiableCertificatesP() {
        return acceptUnverifiable;
    }

    /**
     * @return the chosen cipher suites; empty means the JDK's defaults
     */
    public int[] getCipherSuites() {
        return cipherSuites;
    }

    public void setCipherSuites(int[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public void disableSSL3(boolean disable) {
        ssl3Disabled = disable;
    }

    public boolean isSSL3Disabled() {
        return ssl3Disabled;
    }

    public int getMinSSLVersion() {
        return minVersion;
    }

    public void setMinSSLVersion(int version) {
        minVersion = version;
    }

    public int getMaxSSLVersion() {
        return maxVersion;
    }

    public void setMaxSSLVersion(int version) {
        maxVersion = version;
    }

    /**
     * @param supported the protocols a JSSE socket supports
     * @return those within the version range
     */
    String[] protocols(String[] supported) {
        List<String> result = new ArrayList<>();
        for (int v = Math.max(minVersion, ssl3Disabled ? 0x0301 : 0x0300); v <= maxVersion; v++) {
            for (String name : supported) {
                if (name.equals(SSLHandshake.getVersionString(v))) {
                    result.add(name);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * @return the JSSE names of the chosen suites, or null for the JDK's defaults
     */
    String[] cipherSuiteNames() throws SSLException {
        if (cipherSuites.length == 0) {
            return null;
        }
        String[] names = new String[cipherSuites.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getCipherSuiteName(cipherSuites[i]);
        }
        return names;
    }
}
