package com.nortetix.license.client;

/**
 * Thrown when a license exists, but is blacklisted.
 */
public class BlacklistedLicenseException extends InvalidLicenseException {
  public BlacklistedLicenseException(String message, License invalidLicense) {
    super(message, invalidLicense);
  }
}
