package com.nortetix.io;

import java.nio.charset.StandardCharsets;

/**
 * URL-encodes text the way AWS wants it (RFC 3986): unreserved characters stay as they are, everything else,
 * including space and '/', becomes %XX (uppercase) over the UTF-8 bytes.
 */
public class AwsUrlEncoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return sb.toString();
    }
}
