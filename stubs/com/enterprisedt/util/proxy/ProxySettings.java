/* Replacement for the edtFTPj/PRO class ProxySettings, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.proxy;

/**
 * How to reach the server: directly (the default) or through an HTTP proxy (CONNECT).
 */
public class ProxySettings {

    /** proxy host, null for a direct connection */
    private String proxyAddress;

    private int proxyPort = 8080;

    private String proxyUserName;

    private String proxyPassword;

    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * @param proxyAddress HTTP proxy host, or null for a direct connection
     */
    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
