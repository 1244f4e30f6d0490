/* Replacement for the edtFTPj/PRO class VersionDetails, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.ftp;

/**
 * Describes the client and the Java runtime, for the log.
 */
public final class VersionDetails {

    private VersionDetails() {
    }

    public static String report(Object obj) {
        return "Class: " + obj.getClass().getName() + " (edtFTPj/PRO replacement)"
            + ", Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
            + ", OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
