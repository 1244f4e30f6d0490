/*
 * Computes SHA-256 and MD5 digests of streams and strings, HMAC-SHA256 tags, and lowercase hex
 * text of their results. Both stream digests share one private read loop. Every algorithm lookup
 * here turns the checked missing-algorithm exception into an unchecked RuntimeException, so
 * callers only have to handle I/O errors.
 */
package com.nortetix.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Digests, HMACs and hex text for request signing. */
public class EncryptionUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Reads the stream to its end but does not close it, so the caller still owns the stream.
     */
    public static byte[] generateSHA256Digest(InputStream in) throws IOException {
        return digest("SHA-256", in);
    }

    public static byte[] generateMD5Hash(InputStream in) throws IOException {
        return digest("MD5", in);
    }

    /**
     * Hashes the UTF-8 bytes, so the result does not depend on the platform's default charset.
     */
    public static byte[] md5digestForString(String s) {
        return messageDigest("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the HMAC-SHA256 of data under key */
    public static byte[] HmacSHA256(byte[] data, byte[] key) {
        try {
            // A new Mac is made on every call, so no state is shared between callers.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** @return lowercase hex text of the bytes */
    public static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, and the masks undo sign extension: byte 0xA5 is stored
            // as -91, (-91 >> 4) & 0xF is 10 ('a') and -91 & 0xF is 5, giving "a5".
            result[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            result[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(result);
    }

    private static byte[] digest(String algorithm, InputStream in) throws IOException {
        MessageDigest md = messageDigest(algorithm);
        byte[] buffer = new byte[8192];
        int n;
        // read may fill only part of the buffer, so only the first n bytes go to the digest; -1
        // marks the end of the stream.
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        return md.digest();
    }

    private static MessageDigest messageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
