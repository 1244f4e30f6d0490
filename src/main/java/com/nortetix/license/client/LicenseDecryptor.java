package com.nortetix.license.client;

/**
 * Interface for decrypting license payloads.
 */
public interface LicenseDecryptor {

    /**
     * Turn a license string into a byte array for decryption.
     *
     * @param licenseString a valid license key.
     * @return the byte array decrypted from the license String.
     * @throws InvalidLicenseException if the license key can't be turned into a byte array, or if decryption fails.
     */
    byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException;
}
