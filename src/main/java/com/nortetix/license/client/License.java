/*
 * Holds the decoded facts of one license in final fields. It is built either from known values or
 * by decoding an encrypted key through DefaultLicenseDecryptor and checking the key against the
 * registered-to name. Dates are epoch milliseconds, and a missing expiration is stored as
 * Long.MAX_VALUE. Variant bytes map to display names and to a priority that compareTo uses, so
 * sorted licenses run from demo up to professional edition.
 */
package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * This class is a light abstraction of the intuitive properties of a license
 * wrapping this class around a valid license key makes that key intelligible
 */

public class License implements Serializable, Comparable<License> {
  private final int orderID;
  private final short productCode;
  private final short version;
  private final long maxReleaseDate;//milliseconds
  private final long expirationDate;//milliseconds
  private final long orderDate;//milliseconds
  private final byte variant;
  private final String variantName;
  private final String encryptedKey;
  private final String registeredTo;

  /**
   * Codes 9 and 10 have constants but no name or priority case of their own, so they show as
   * unknown and rank at the default 100.
   */
  public static final byte DEMO_VARIANT = 0;
  public static final byte STANDARD_VARIANT = 1;
  public static final byte ENTERPRISE_VARIANT = 2;
  public static final byte DEVELOPER_VARIANT = 3;
  public static final byte DEVELOPER_ENTERPRISE_VARIANT = 4;
  public static final byte FBA_ENTERPRISE_VARIANT = 5;
  public static final byte PROFESSIONAL_EDITION_VARIANT = 6;
  public static final byte FREE_VARIANT = 7;
  public static final byte SINGLE_USER_VARIANT = 8;
  public static final byte ADD_ON_VARIANT = 9;
  public static final byte PORTFOLIO_ACTIVATION_VARIANT = 10;
  public static final byte BLACKLISTED_VARIANT = 127;
  public static final int PORTFOLIO_PRODUCT_CODE = 35;
  public static final char ALGORITHM_VERSION_B = 'B';
  public static final char ALGORITHM_VERSION_C = 'C';
  public static final char ALGORITHM_VERSION_D = 'D';

  /**
   * Takes its arguments as given; no decoding or name check happens here.
   */
  public License(int orderID, short productCode, short version,
                 byte variant, long orderDate, long expirationDate, long maxReleaseDate,
                 String licenseKey, String companyName) {
    this.orderID = orderID;
    this.productCode = productCode;
    this.version = version;
    this.variant = variant;
    this.variantName = variantNameForByte(variant);
    this.orderDate = orderDate;
    this.expirationDate = expirationDate;
    this.maxReleaseDate = maxReleaseDate;
    this.encryptedKey = licenseKey;
    this.registeredTo = companyName;
  }

  /**
   * Creates a license from an encrypted key and the name it is registered to.
   * @throws InvalidLicenseException - thrown if the encrypted key is invalid or does not match the registered to name.
   */
  public License(String encryptedKey, String registeredTo) throws IllegalArgumentException, InvalidLicenseException {
    // The key is stored untrimmed; only the name is trimmed, so spaces around it do not change the
    // hash check.
    this.encryptedKey = encryptedKey;
    if (registeredTo != null) {
      registeredTo = registeredTo.trim();
    }

    // Decoding and checksum failures surface here as InvalidLicenseException. A null name reaches
    // isRegisteredTo and raises IllegalArgumentException.
    DefaultLicenseDecryptor decryptor = new DefaultLicenseDecryptor(encryptedKey);
    if (!decryptor.isRegisteredTo(registeredTo)) {
      throw new InvalidLicenseException("The license key is valid, but the registered to name was entered incorrectly.",encryptedKey, registeredTo);
    }
    this.registeredTo = registeredTo;

    this.orderID = decryptor.getOrderId().intValue();
    this.productCode = decryptor.getProductId().shortValue();
    this.version = decryptor.getVersion().shortValue();
    this.variant = decryptor.getVariant();
    this.variantName = variantNameForByte(this.variant);
    // For B and C keys this triggers the order number table lookup, since those keys carry no
    // order date.
    this.orderDate = decryptor.getOrderDate().getTime();
    // A missing expiration becomes Long.MAX_VALUE, which compares later than any real time.
    this.expirationDate = decryptor.getExpirationDate() == null ? Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
    this.maxReleaseDate = decryptor.getMaxReleaseDate();
  }

  public int getOrderID() {
    return orderID;
  }

  public short getProductCode() {
    return productCode;
  }

  public short getVersion() {
    return version;
  }

  public byte getVariant() {
    return variant;
  }

  /**
   * Expiration expressed as millis
   */
  public long getExpirationDate() {
    return expirationDate;
  }

  /**
   * max release date expressed as millis
   */
  public long getMaxReleaseDate() {
    return maxReleaseDate;
  }

  public String getEncryptedKey() {
    return encryptedKey;
  }

  public String getRegisteredTo() {
    return registeredTo;
  }

  public String getVariantName() {
    return variantNameForByte(variant);
  }

  /**
   * Codes without a case, such as 9 or 10, return generic text with the numeric code appended.
   */
  public static String variantNameForByte(byte variantByte) {
    switch (variantByte) {
      case 0:
        return "Demo version(0)";
      case 1:
        return "Workgroup License(1)";
      case 2:
        return "Enterprise License(2)";
      case 3:
        return "Developer License (Workgroup)(3)";
      case 4:
        return "Solution Bundling License(4)";
      case 5:
        return "FBA Member License(5)";
      case 6:
        return "Professional Edition(6)";
      case 7:
        return "Free License(7)";
      case 8:
        return "Single User License(8)";
      case BLACKLISTED_VARIANT:
        return "Disabled(127)";
      default:
        return "Unknown License Type " + variantByte;
    }
  }

  public boolean isPortfolio() {
    return this.getProductCode() == PORTFOLIO_PRODUCT_CODE;
  }

  /**
   * A null argument sorts below any license. The subtraction cannot overflow because every
   * priority lies between 0 and 100.
   */
  @Override
  public int compareTo(License o) {
    if (o == null) return 1;
    
    return this.getRegistrationPriority() - o.getRegistrationPriority();
  }

  /**
   * 'Order' licenses.
   * 0 demo
   * 10 free
   * 20 single user
   * 30 workgroup
   * 40 dev workgroup
   * 50 enterprise
   * 60 bundled dev enterprise
   * 70 fba enterprise
   * 80 prof edition
   * 100 anything else
   */
  private int getRegistrationPriority() {
    // The ranking differs from the byte order: workgroup code 1 ranks 30, above free code 7 at 10
    // and single user code 8 at 20.
    switch (this.variant) {
      case 0:
        return 0;
      case 1:
        return 30;
      case 2:
        return 50;
      case 3:
        return 40;
      case 4:
        return 60;
      case 5:
        return 70;
      case 6:
        return 80;
      case 7: // free varient.
        return 10;
      case 8:
        return 20;
      case BLACKLISTED_VARIANT:
      default:
        return 100;
    }
  }

  @Override
  public String toString() {
    return "License{" +
        "orderID=" + orderID +
        ", productCode=" + productCode +
        ", version=" + version +
        ", maxReleaseDate=" + maxReleaseDate +
        ", expirationDate=" + expirationDate +
        ", variant=" + variant +
        ", encryptedKey='" + encryptedKey + '\'' +
        ", registeredTo='" + registeredTo + '\'' +
        '}';
  }

  public String toHtml() {
    // Dates use the default locale's medium format, and a Long.MAX_VALUE field prints as a
    // far-future date rather than a blank.
    final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return "<table>" +
           "<tr><td>registeredTo</td><td>" + registeredTo + "</td></tr>" +
           "<tr><td>expirationDate</td><td>" + df.format(new Date(expirationDate)) + "</td></tr>" +
           "<tr><td>maxReleaseDate</td><td>" +  df.format(new Date(maxReleaseDate)) + "</td></tr>" +
           "<tr><td>orderDate</td><td>" +  df.format(new Date(orderDate)) + "</td></tr>" +
           "<tr><td>orderId</td><td>" + orderID + "</td></tr>" +
           "<tr><td>productCode</td><td>" + productCode + "</td></tr>" +
           "<tr><td>variant</td><td>" + variant + "</td></tr>" +
           "<tr><td>version</td><td>" + version + "</td></tr>" +
        "</table>";
  }

  public long getOrderDate() {
    return orderDate;
  }
}
