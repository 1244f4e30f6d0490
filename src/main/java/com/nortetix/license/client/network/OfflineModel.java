/*
 * Checks a license offline using a license key and a timestamp kept in a properties store.
 * cacheLicense writes the key and the current time under keys tied to the registration's store
 * number, then saves. checkRegistration later reads them back, puts the key into the registration,
 * runs its check, and then enforces the offline day limit. Both values are also held in fields, so
 * each is read from the store at most once after it is found.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.util.PropertiesHolder;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Handles the logic for offline validation.
 */
public class OfflineModel {
  private static final Logger log = Logger.getLogger(OfflineModel.class.getName());


  private final LicenseParams params;
  private String cachedLicenseKey;
  private long cachedOn;
  private final PropertiesHolder props;


  public OfflineModel(LicenseParams params, PropertiesHolder props) {
    this.params = params;
    this.props = props;
  }


  /**
   * Check our local registration information, using offline logic.
   * @throws InvalidLicenseException
   */
  public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
    // This local variable shadows the field, and the getter fills in the field.
    String cachedLicenseKey = getCachedLicenseKey();
    if (cachedLicenseKey == null) {
      // The caller's argument decides this case; the field of the same name in params is not read.
      // When there is no cached key and the argument is false, the method returns without any
      // check at all.
      if(requireNetworkOnActivation) {
        throw new OfflineLicenseException(
            "You must have a network connection when you use this software for the first time.", params.registration.getLicense());
      } else {
        log.warning("Could not communicate with license server on initial activation, but requireNetworkOnActivation is false, so will proceed normally.");
      }
    } else {
      params.registration.setLicenseKey(cachedLicenseKey);
      params.registration.checkLicense();

      checkOfflineMaxDays();
      log.info("Local license check succeeded");
    }
  }

  private void checkOfflineMaxDays() throws InvalidLicenseException {
    long cachedOn = getCachedOn();
    if (params.maxDaysOffline == 0) {
      throw new InvalidLicenseException("Please connect to the internet to use this software",
          params.registration.getLicense());
    }

    // The 24L literal makes the product long, so large day counts do not overflow int. For
    // example, 3 days gives 259,200,000 ms past cachedOn.
    if (System.currentTimeMillis() > cachedOn + params.maxDaysOffline * (24L * 60 * 60 * 1000)) {
      throw new InvalidLicenseException(
          "You have been offline for more than " + params.maxDaysOffline + " days, please connect to the internet" +
              " to register with Acme license server.", params.registration.getLicense());
    }
  }


  private String getCachedLicenseKey() {
    if (cachedLicenseKey == null) {
      // A null value means not loaded yet, so while no key is stored the store is read again on
      // each call.
      cachedLicenseKey = props.getProperty(prefKeyForLicense(), null);
    }
    return cachedLicenseKey;
  }

  private long getCachedOn() {
    if (cachedOn == 0) {
      // Zero serves as the not-loaded marker, and a missing entry parses to 0. A stored value that
      // is not a number makes parseLong throw NumberFormatException.
      cachedOn = Long.parseLong(props.getProperty(prefKeyForCacheTimestamp(), "0"));
    }
    return cachedOn;
  }

  public void cacheLicense(String licenseKey) throws BackingStoreException {
    // A null or empty key leaves both the cache and the store unchanged.
    if (licenseKey == null || licenseKey.length() == 0) return;
    // The in-memory values are updated before the save. If the save throws BackingStoreException,
    // the in-memory values still hold the new key and time.
    this.cachedLicenseKey = licenseKey;
    this.cachedOn = System.currentTimeMillis();
    props.put(prefKeyForLicense(), licenseKey);
    props.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));
    props.save(null);
  }

  private String prefKeyForLicense() {
    // Each store number gets its own key, so registrations with different store numbers never read
    // each other's cache.
    return "com.nortetix.license." + params.registration.getStoreNumber() + ".license";
  }

  private String prefKeyForCacheTimestamp() {
    return "com.nortetix.license." + params.registration.getStoreNumber() + ".cachedOn";
  }

}
