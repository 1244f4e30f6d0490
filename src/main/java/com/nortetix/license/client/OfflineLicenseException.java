package com.nortetix.license.client;

import org.jetbrains.annotations.Nullable;

/**
 * Subtype of InvalidLicenseException whose license argument may be null; both arguments go
 * straight to the parent.
 */
public class OfflineLicenseException extends InvalidLicenseException {
    public OfflineLicenseException(String message, @Nullable License badLicense) {
        super(message, badLicense);
    }
}
