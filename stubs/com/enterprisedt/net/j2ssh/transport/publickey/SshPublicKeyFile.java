/* Replacement for the edtFTPj/PRO class SshPublicKeyFile, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A public key in text form: the OpenSSH line "type base64 [comment]" or
 * the RFC 4716 block "---- BEGIN SSH2 PUBLIC KEY ----".
 */
public class SshPublicKeyFile {

    private static final String RFC4716_BEGIN = "---- BEGIN SSH2 PUBLIC KEY ----";

    private static final String RFC4716_END = "---- END SSH2 PUBLIC KEY ----";

    private final SshPublicKey key;

    private SshPublicKeyFile(SshPublicKey key) {
        this.key = key;
    }

    public static SshPublicKeyFile parse(File file) throws IOException, InvalidSshKeyException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    public static SshPublicKeyFile parse(InputStream in) throws IOException, InvalidSshKeyException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.US_ASCII).trim();
        try {
            if (text.startsWith(RFC4716_BEGIN)) {
                return new SshPublicKeyFile(new SshPublicKey(Base64.getMimeDecoder().decode(rfc4716Body(text))));
            }
            String[] fields = text.split("\\s+");
            if (fields.length < 2) {
                throw new InvalidSshKeyException("Not an SSH public key: '" + text + "'");
            }
            SshPublicKey key = new SshPublicKey(Base64.getDecoder().decode(fields[1]));
            if (!key.getAlgorithmName().equals(fields[0])) {
                throw new InvalidSshKeyException("Key type " + fields[0] + " does not match the key data");
            }
            return new SshPublicKeyFile(key);
        } catch (IllegalArgumentException ex) {
            throw new InvalidSshKeyException("Invalid base64 in SSH public key: " + ex.getMessage());
        }
    }

    /**
     * @return the base64 lines of an RFC 4716 block, without its headers
     */
    private static String rfc4716Body(String text) throws InvalidSshKeyException {
        int end = text.indexOf(RFC4716_END);
        if (end < 0) {
            throw new InvalidSshKeyException("Missing '" + RFC4716_END + "'");
        }
        StringBuilder body = new StringBuilder();
        boolean continued = false;
        for (String line : text.substring(RFC4716_BEGIN.length(), end).split("\r?\n")) {
            line = line.trim();
            boolean header = continued || line.indexOf(':') > 0;
            continued = header && line.endsWith("\\");
            if (!header) {
                body.append(line);
            }
        }
        return body.toString();
    }

    public SshPublicKey toPublicKey() {
        return key;
    }
}
