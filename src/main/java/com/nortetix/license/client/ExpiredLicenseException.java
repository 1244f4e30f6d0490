/*
 * A subtype of InvalidLicenseException for expired licenses; each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package com.nortetix.license.client;

public class ExpiredLicenseException extends InvalidLicenseException {
  public ExpiredLicenseException(String message, String licenseKey, String licensedTo) {
    super(message, licenseKey, licensedTo);
  }

  public ExpiredLicenseException(String message, String licenseKey) {
    super(message, licenseKey);
  }

  public ExpiredLicenseException(String message, License invalidLicense) {
    super(message, invalidLicense);
  }
}
