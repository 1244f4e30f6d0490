package com.nortetix.license.client;

/**
 * Used to convert between the char set used by algorithm version D and the proper base 32 encoding
 * scheme.
 */
public class Base32LicenseChars {

  /**
   * Convert the Base32 encoded string into a byte array using the algorithm version D rules
   */
  public static byte[] decode(String base32String) {
    // '8' stands for 'I'
    base32String = base32String.replace('8', 'I');
    // '9' stands for 'O'
    base32String = base32String.replace('9', 'O');
    return Base32.decode(base32String);
  }

  public static String encode(byte[] bytes) {
    // replace I's with 8's
    String base32 = Base32.encode(bytes).replace('I', '8');
    // replace O's with 9's
    return base32.replace('O', '9');
  }
}
