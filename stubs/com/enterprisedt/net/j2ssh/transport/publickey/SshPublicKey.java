/* Replacement for the edtFTPj/PRO class SshPublicKey, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * An SSH public key, kept in its wire form (the blob that starts with the
 * algorithm name, as in known_hosts files).
 */
public class SshPublicKey {

    private final byte[] encoded;

    private final String algorithm;

    /**
     * @param encoded the key blob
     * @throws InvalidSshKeyException if the blob does not start with an algorithm name
     */
    public SshPublicKey(byte[] encoded) throws InvalidSshKeyException {
        this.encoded = encoded.clone();
        try {
            ByteBuffer buf = ByteBuffer.wrap(encoded);
            int length = buf.getInt();
            if (length < 1 || length > buf.remaining()) {
                throw new InvalidSshKeyException("Invalid SSH public key data");
            }
            byte[] name = new byte[length];
            buf.get(name);
            algorithm = new String(name, StandardCharsets.US_ASCII);
        } catch (RuntimeException ex) {
            throw new InvalidSshKeyException("Invalid SSH public key data");
        }
    }

    /**
     * @return the algorithm name, e.g. "ssh-rsa"
     */
    public String getAlgorithmName() {
        return algorithm;
    }

    /**
     * @return the key blob
     */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * @return the OpenSSH fingerprint, "SHA256:" and the unpadded base64 digest of the blob
     */
    public String getFingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SshPublicKey && Arrays.equals(encoded, ((SshPublicKey) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        return algorithm + " " + getFingerprint();
    }
}
