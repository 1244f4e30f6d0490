package com.nortetix.license.client;

import org.jetbrains.annotations.Nullable;

public class InvalidLicenseException extends Exception {

  private final String licenseKey;
  private final String licensedTo;

  private boolean possibleToRetry = false;

  public InvalidLicenseException(String message) {
    this(message, null, null, null);
  }

  public InvalidLicenseException(String message, String licenseKey) {
    this(message, licenseKey, null, null);
  }

  public InvalidLicenseException(String message, @Nullable License invalidLicense) {
    this(message, invalidLicense != null ? invalidLicense.getEncryptedKey() : null,
      invalidLicense != null ? invalidLicense.getRegisteredTo() : null);
  }

  /**
   * Constructs an InvalidLicenseException, with the invalid license used. You should supply the license name and
   * code if at all possible.
   * @param message the message
   * @param licenseKey the encrypted key of the invalid license
   * @param licensedTo the licensed to field - may be null.
   */
  public InvalidLicenseException(String message, @Nullable String licenseKey, @Nullable String licensedTo) {
    this(message, licenseKey, licensedTo, null);
  }

  public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
    this(message, licenseKey, null, cause);
  }

  public InvalidLicenseException(String message, String licenseKey, @Nullable String licensedTo,
    @Nullable Throwable cause) {
    super(message, cause);
    this.licenseKey = licenseKey;
    this.licensedTo = licensedTo;
  }

  private InvalidLicenseException() {
    licenseKey = null;
    licensedTo = null;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public String getLicensedTo() {
    return licensedTo;
  }

  public void setPossibleToRetry(boolean possibleToRetry) {
    this.possibleToRetry = possibleToRetry;
  }

  public boolean isPossibleToRetry() {
    return possibleToRetry;
  }
}
