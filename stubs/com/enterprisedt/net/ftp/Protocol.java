/* Replacement for the edtFTPj/PRO class Protocol, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * The file transfer protocols SecureFileTransferClient speaks, with their default ports.
 */
public enum Protocol {

    FTP("FTP", 21),

    FTPS_EXPLICIT("FTPS (explicit)", 21),

    FTPS_IMPLICIT("FTPS (implicit)", 990),

    SFTP("SFTP", 22);

    private final String name;

    private final int defaultPort;

    Protocol(String name, int defaultPort) {
        this.name = name;
        this.defaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    @Override
    public String toString() {
        return name;
    }
}
