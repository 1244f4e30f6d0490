/* Replacement for the edtFTPj/PRO class License, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.license;

/**
 * Holds the edtFTPj/PRO licence details the application sets. This replacement has no
 * way to verify a key, so no key is ever accepted (see {@link LicensePropertiesBase}).
 */
public final class License {

    private static volatile String licensee;

    private static volatile String licenseKey;

    /** set only by tests, through {@link #setLicensedForTesting(boolean)} */
    private static volatile boolean licensedForTesting;

    private License() {
    }

    /**
     * Keeps the licence details.
     *
     * @param owner the licensee
     * @param key the licence key
     */
    public static void setLicenseDetails(String owner, String key) {
        licensee = owner;
        licenseKey = key;
    }

    public static String getLicensee() {
        return licensee;
    }

    public static String getLicenseKey() {
        return licenseKey;
    }

    /**
     * For tests only: lets the licence check pass in this JVM. Nothing in the program calls it.
     */
    public static void setLicensedForTesting(boolean licensed) {
        licensedForTesting = licensed;
    }

    static boolean isLicensedForTesting() {
        return licensedForTesting;
    }
}
