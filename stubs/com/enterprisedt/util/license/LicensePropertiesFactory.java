/* Replacement for the edtFTPj/PRO class LicensePropertiesFactory, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.util.license;

/**
 * Creates the object that checks the edtFTPj/PRO licence.
 */
public final class LicensePropertiesFactory {

    private LicensePropertiesFactory() {
    }

    public static LicensePropertiesBase createLicenseProperties() {
        return new LicensePropertiesBase();
    }
}
