/* Replacement for the edtFTPj/PRO class Hex, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.cryptix.util.core;

/**
 * Hexadecimal rendering of bytes.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param data bytes to render
     * @return two hex digits per byte
     */
    public static String toString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
