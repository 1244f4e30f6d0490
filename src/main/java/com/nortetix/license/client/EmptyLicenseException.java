/*
 * Signals missing license information, carrying a fixed message and a null key.
 */
package com.nortetix.license.client;

public class EmptyLicenseException extends InvalidLicenseException {
  public EmptyLicenseException() {
    super("The license information is empty. You must supply 'license key' and 'registered to' information.", (String)null);
  }
}
