/* Replacement for the edtFTPj/PRO class FTPConnectMode, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * How data connections are made: PASV (client connects) or ACTIVE (server connects back).
 */
public final class FTPConnectMode {

    public static final FTPConnectMode PASV = new FTPConnectMode("PASV");

    public static final FTPConnectMode ACTIVE = new FTPConnectMode("ACTIVE");

    private final String name;

    private FTPConnectMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
