package com.nortetix.license.client;

/**
 * Subtype of InvalidLicenseException passing its message and license straight to the parent.
 */
public class LicenseExceededException extends InvalidLicenseException {
    public LicenseExceededException(String message, License badLicense) {
        super(message, badLicense);
    }
}
