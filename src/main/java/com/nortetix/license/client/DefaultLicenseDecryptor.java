/*
 * Decodes a license key string into product, order and limit fields. The constructor calls
 * payloadForLicenseString, which uppercases the key and takes its first character as the algorithm
 * version. It then decodes the rest with licenseStringToBytes and checks a four-byte MD5 prefix
 * against the payload. The constructor next walks the payload with a ByteArrayParser in that
 * version's layout. getOrderDate and getMaxReleaseDate fill missing values from an order number
 * table and the product id, and the version character is shared instance state.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DefaultLicenseDecryptor implements LicenseDecryptor {

  /**
   * Set by the constructor; which fields stay null depends on the algorithm version and, for D
   * keys, on the optional-field flags.
   */
  private Number productId;
  private Number version;
  private Number orderId;
  private Date orderDate;
  private Byte variant;
  private Date expirationDate;
  private Date maxReleaseDate;
  private Short maxDevices;
  private Short maxRecords;
  private Byte companyHash;

  private static final String INVALID_LICENSE_STRING = "Invalid license string.";

  /**
   * The length of the truncated checksum at the start of the license bytes.
   */
  public static final int HASH_LENGTH = 4;

  /**
   * this is the license encyrption algorithm version.
   */
  private char algorithmVersion;

  /**
   * MD5 Salt, used for the -C and -D algorithms
   */
  public static final byte[] SALT = "NaCl".getBytes();

  /**
   * The epoch used for the license algorithm
   */
  public static final Date EPOCH;

  static {
    try {
      EPOCH = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/2000");
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  public DefaultLicenseDecryptor(String licenseKey) throws InvalidLicenseException{
    // This call must come first, because it sets algorithmVersion, which the branches below test.
    ByteArrayParser parser = new ByteArrayParser(payloadForLicenseString(licenseKey));
    try {
      // VERSION B and C
      if (algorithmVersion == 'B' || algorithmVersion == 'C') {
        // B and C payloads begin with a 10-byte header: product 2 bytes, version 2, variant 1,
        // company hash 1, order id 4.
        productId = parser.readShort();
        version = parser.readShort();
        variant = parser.readByte();
        companyHash = parser.readByte();
        orderId = parser.readInteger();
        // expiration date is only read when at least 8 bytes remain
        if(parser.bytesRemaining() >= 8) {
          expirationDate = new Date(parser.readLong());
        }
        // These keys carry no order date, so getOrderDate later falls back to the order number
        // table.
        orderDate = null;
      }
      else if (algorithmVersion == 'D') {
        // D packs 10 bytes differently: product 2, version 1, variant 1, company hash 1, order id
        // 3, then the order date as a 2-byte day count.
        productId = parser.readShort();
        version = parser.readByte();
        variant = parser.readByte();
        companyHash = parser.readByte();
        orderId = parser.readIntegerMidget();
        orderDate = dateForDays(parser.readShort());
        if(parser.bytesRemaining() > 0) {
          // each set bit marks an optional field that follows
          byte fieldIdentifierBitSet = parser.readByte();
          // Optional fields follow in bit order, each 2 bytes; flags 0x5 mean an expiration day
          // count followed by a device limit.
          if((fieldIdentifierBitSet & 0x1) == 1) {
            expirationDate = dateForDays(parser.readShort());
          }
          if((fieldIdentifierBitSet & 0x2) == 2) {
            maxReleaseDate = dateForDays(parser.readShort());
          }
          if((fieldIdentifierBitSet & 0x4) == 4) {
            maxDevices = parser.readShort();
          }
          if((fieldIdentifierBitSet & 0x8) == 8) {
            maxRecords = parser.readShort();
          }
        }
      }
      else {
        throw new IllegalStateException("Unknown algorithm version: " + algorithmVersion);
      }
    } catch (IOException e) {
      // Any read past the end lands here, so a payload too short for its version's layout is
      // reported as invalid.
      throw new InvalidLicenseException("License string was incorrectly formatted.", licenseKey);
    }
  }

  /**
   * Adds a signed day count to the start of the year set below, in the default calendar and time
   * zone. A count of 0 gives that start, and negative counts move earlier; a null count gives the
   * current time.
   */
  private Date dateForDays(Short aShort) {
    if (aShort == null) {
      // if nothing specified, use current time;
      return new Date();
    }
    Calendar cal = Calendar.getInstance();
    cal.set(2000, 0,1,0,0,0);
    cal.add(Calendar.DAY_OF_YEAR, aShort);
    return cal.getTime();
  }

  @Override
  public String toString() {
    return "DefaultLicenseDecryptor{" +
        "productId=" + productId +
        ", version=" + version +
        ", orderId=" + orderId +
        ", expirationDate=" + expirationDate +
        ", maxReleaseDate=" + maxReleaseDate +
        ", variant=" + variant +
        ", companyHash=" + companyHash +
        '}';
  }

  /**
   * Returns the payload bytes of the license string after verifying its checksum.
   * @throws InvalidLicenseException if the string is empty, malformed or the checksum does not match
   */
  @Override
  public byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException {


    if (licenseString != null) {
      licenseString = licenseString.trim();
    }
    if (licenseString == null || licenseString.length() == 0) {
      throw new InvalidLicenseException("License string is empty", licenseString);
    }
    // Uppercasing happens before the version is read, so a lowercase prefix letter selects the
    // same algorithm.
    licenseString = licenseString.toUpperCase();

    algorithmVersion = licenseString.charAt(0);

    // The NumberFormatException handler must stay above the IllegalArgumentException one, since it
    // is a subclass and Java rejects a subclass catch placed after its superclass.
    try {
      byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));

      byte[] digestBytes = new byte[HASH_LENGTH];
      // The decoded bytes are the checksum followed by the payload. For example, 20 bytes give a
      // 16-byte payload, while fewer than 4 make this size negative and end in the
      // NegativeArraySizeException handler.
      byte[] payload = new byte[licenseBytes.length - digestBytes.length];

      ByteArrayInputStream is = new ByteArrayInputStream(licenseBytes);
      is.read(digestBytes, 0, digestBytes.length);
      is.read(payload, 0, payload.length);

      MessageDigest checksum = MessageDigest.getInstance("MD5");
      // For C and D keys the salt is fed in before the payload, so the hash covers salt plus
      // payload; B keys hash the payload alone.
      if(algorithmVersion == 'D' || algorithmVersion == 'C') {
        checksum.reset();
        checksum.update(SALT);
      }
      byte[] payloadHashTmp = checksum.digest(payload);

      byte[] payloadHash = new byte[HASH_LENGTH];
      // Only the first HASH_LENGTH bytes of the 16-byte MD5 result are compared.
      System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);

      if (!MessageDigest.isEqual(payloadHash, digestBytes)) {
        throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
      }

      return payload;
    } catch (NegativeArraySizeException err) {
      // this is the type of thing that's thrown if we're actually fed noise.
      throw new InvalidLicenseException(INVALID_LICENSE_STRING,licenseString, err);
    } catch (NumberFormatException err) {
      // this means the license isn't in a suitable number format.
      throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
    } catch (IllegalArgumentException err) {
      // this means the license isn't in suitable base 32 format.
      throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
    } catch (NoSuchAlgorithmException err) {
      // Every Java platform must provide MD5, so its absence is treated as an unrecoverable
      // failure.
      throw new RuntimeException(err);
    }
  }

  /**
   * Chooses the decoder by algorithmVersion, which payloadForLicenseString must already have set;
   * any other letter raises InvalidLicenseException.
   */
  protected byte[] licenseStringToBytes(String licenseString) throws NumberFormatException, InvalidLicenseException {
    switch (algorithmVersion) {
      case 'B':
        // A B key is one base-36 number whose lowest bit is a sign flag. For example, 11 (binary
        // 1011) has it set, shifts to 5 and becomes -5, giving the byte 0xFB; 10 shifts to 5.
        BigInteger bigInt = new BigInteger(licenseString, 36);

        // the lowest bit carries the sign; shift it off
        if(bigInt.testBit(0)) {
          bigInt = bigInt.shiftRight(1);
          bigInt = bigInt.negate();
        }
        else {
          bigInt = bigInt.shiftRight(1);
        }

        return bigInt.toByteArray();
      case 'C':
        return Base32.decode(licenseString);

      case 'D':
        return Base32LicenseChars.decode(licenseString);

      default:
        throw new InvalidLicenseException("This license type is not supported. You may have " +
          "switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.", licenseString);
    }
  }

  public Number getProductId() {
    return productId;
  }

  public Number getVersion() {
    return this.version;
  }

  public Number getOrderId() {
    return this.orderId;
  }

  /**
   * The looked-up date is cached in the field, so the table is consulted at most once per
   * instance.
   */
  public Date getOrderDate() {
    if(orderDate == null) {
      orderDate = lookupOrderDateByOrderNumber();
    }
    return orderDate;
  }

  /**
   * Checks ascending upper bounds, and the first match wins. For example, order 12000 is above
   * 11636 and at most 13350, so it gets the third branch's date. Zero has its own date, negative
   * ids fall into the first bounded branch, and ids past the last bound share the final date.
   */
  private Date lookupOrderDateByOrderNumber() {
    try {
      final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
      if(this.orderId.intValue() == 0) {
        return dateFormat.parse("7/1/10");
      }
      else if( this.orderId.intValue() <= 11636 ) {
        return dateFormat.parse("4/15/2009");
      }
      else if( this.orderId.intValue() <= 13350 ) {
        return dateFormat.parse("6/16/2009");
      }
      else if( this.orderId.intValue() <= 14713 ) {
        return dateFormat.parse("7/31/2009");
      }
      else if( this.orderId.intValue() <= 15851 ) {
        return dateFormat.parse("9/10/2009");
      }
      else if( this.orderId.intValue() <= 17097 ) {
        return dateFormat.parse("10/30/2009");
      }
      else if( this.orderId.intValue() <= 18850 ) {
        return dateFormat.parse("12/21/2009");
      }
      else if( this.orderId.intValue() <= 19518 ) {
        return dateFormat.parse("2/1/2010");
      }
      else if( this.orderId.intValue() <= 22097 ) {
        return dateFormat.parse("4/30/2010");
      }
      else if( this.orderId.intValue() <= 23662 ) {
        return dateFormat.parse("7/1/2010");
      }
      else {
        return dateFormat.parse("7/1/2010");
      }
    }
    catch(ParseException err) {
      throw new RuntimeException(err);
    }
  }

  public Byte getVariant() {
    return this.variant;
  }

  public Byte getCompanyHash() {
    return this.companyHash;
  }

  public Date getExpirationDate() {
    return this.expirationDate;
  }

  /**
   * Compares the low byte of the name's String.hashCode, made non-negative, with the key's company
   * hash; a low byte of -10 becomes 10 and matches a stored 10. The hash is case sensitive, so the
   * name must match exactly.
   */
  public boolean isRegisteredTo(String licenseeName) {
    if (licenseeName == null) {
      throw new IllegalArgumentException("licenseeName must not be null.");
    }
    //noinspection UnnecessaryLocalVariable
    byte hashcodeByte = (byte) licenseeName.hashCode();
    byte b = (byte) Math.abs(hashcodeByte);
    if (b == -128) {
      // the absolute value of -128 does not fit in a byte and stays -128
      // we recognize bytes with the value of -128 as equal.
      if (this.companyHash == -128) return true;
      // otherwise compare as 127
      b = 127;
    }
    return b == this.companyHash;
  }

  /**
   * Returns milliseconds. Without an explicit date, product 35 gets one year after the order date,
   * possibly from the order table, and every other product gets Long.MAX_VALUE.
   */
  public long getMaxReleaseDate() {
    if(maxReleaseDate == null) {
      if(this.productId.intValue() == 35) {
        // portfolio licenses end one year after the order date.
        final Calendar cal = new GregorianCalendar();
        cal.setTime(getOrderDate());
        cal.add(Calendar.YEAR, 1);
        return cal.getTimeInMillis();
      }
      else {
        return Long.MAX_VALUE;
      }
    }
    else {
      return maxReleaseDate.getTime();
    }
  }

  public boolean hasExplicitMaxReleaseDate() {
    return maxReleaseDate != null;
  }

  public Short getMaxDevices() {
    return maxDevices;
  }

  public Short getMaxRecords() {
    return maxRecords;
  }
}
