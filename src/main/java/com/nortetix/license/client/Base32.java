package com.nortetix.license.client;

/**
 * Base 32 encoding with the RFC 4648 alphabet (A-Z, 2-7), used by license algorithm versions C and D.
 */
public class Base32 {
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /**
   * Decodes upper-case base 32 text. Trailing '=' padding is optional; bits left over at the end that do not make a
   * whole byte are dropped.
   *
   * @throws IllegalArgumentException if the text holds any character outside the alphabet
   */
  public static byte[] decode(String base32String) {
    int length = base32String.length();
    while (length > 0 && base32String.charAt(length - 1) == '=') {
      length--;
    }
    byte[] result = new byte[length * 5 / 8];
    int buffer = 0;
    int bitCount = 0;
    int index = 0;
    for (int i = 0; i < length; i++) {
      char c = base32String.charAt(i);
      int value = ALPHABET.indexOf(c);
      if (value == -1) {
        throw new IllegalArgumentException("Illegal base 32 character '" + c + "' at position " + i);
      }
      buffer = (buffer << 5) | value;
      bitCount += 5;
      if (bitCount >= 8) {
        bitCount -= 8;
        result[index++] = (byte) (buffer >> bitCount);
        buffer &= (1 << bitCount) - 1;
      }
    }
    return result;
  }

  /**
   * Encodes bytes as upper-case base 32 text without padding.
   */
  public static String encode(byte[] bytes) {
    StringBuilder sb = new StringBuilder((bytes.length * 8 + 4) / 5);
    int buffer = 0;
    int bitCount = 0;
    for (byte b : bytes) {
      buffer = (buffer << 8) | (b & 0xFF);
      bitCount += 8;
      while (bitCount >= 5) {
        bitCount -= 5;
        sb.append(ALPHABET.charAt((buffer >> bitCount) & 0x1F));
      }
      buffer &= (1 << bitCount) - 1;
    }
    if (bitCount > 0) {
      sb.append(ALPHABET.charAt((buffer << (5 - bitCount)) & 0x1F));
    }
    return sb.toString();
  }
}
