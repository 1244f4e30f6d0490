/* Replacement for the edtFTPj/PRO class AbstractKnownHostsKeyVerification, which no registry serves: written from its callers in this repo. */
package com.enterprisedt.net.j2ssh.transport;

import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host key verification against known hosts held in memory, loaded from and
 * saved to files in the OpenSSH known_hosts format (hashed "|1|" entries included).
 * <p>
 * Host names come as "[host]:port" when the port is not 22. Unless ports are
 * significant ({@link #setPortsInKnownHosts(boolean)}), an entry for the plain
 * host name also stands for the host on any port.
 * </p>
 */
public abstract class AbstractKnownHostsKeyVerification implements HostKeyVerification {

    private final List<KnownHostsEntry> entries = new ArrayList<KnownHostsEntry>();

    /** file the known hosts were loaded from, or null */
    private String knownhosts;

    private boolean portsInKnownHosts = false;

    public AbstractKnownHostsKeyVerification() {
    }

    public boolean isPortsInKnownHosts() {
        return portsInKnownHosts;
    }

    public void setPortsInKnownHosts(boolean portsInKnownHosts) {
        this.portsInKnownHosts = portsInKnownHosts;
    }

    /**
     * Accepts the key if it is allowed for the host. Otherwise calls
     * onHostKeyMismatch (and refuses) when the host has another key of this
     * algorithm, onUnknownAlgorithm when it has keys of other algorithms only,
     * and onUnknownHost when it has none.
     */
    public boolean verifyHost(String host, SshPublicKey pk) throws TransportProtocolException {
        Collection<SshPublicKey> allowed = getAllowedKeys(host);
        if (allowed.contains(pk)) {
            return true;
        }
        for (SshPublicKey key : allowed) {
            if (key.getAlgorithmName().equals(pk.getAlgorithmName())) {
                onHostKeyMismatch(host, key, pk);
                return false;
            }
        }
        return allowed.isEmpty() ? onUnknownHost(host, pk) : onUnknownAlgorithm(host, pk);
    }

    public abstract void onHostKeyMismatch(String host, SshPublicKey allowedHostKey, SshPublicKey actualHostKey)
        throws TransportProtocolException;

    public abstract boolean onUnknownAlgorithm(String host, SshPublicKey pk) throws TransportProtocolException;

    public abstract boolean onUnknownHost(String host, SshPublicKey pk) throws TransportProtocolException;

    /**
     * @param host host name, as "[host]:port" when the port is not 22
     * @return the keys allowed for the host
     */
    public Collection<SshPublicKey> getAllowedKeys(String host) throws InvalidHostFileException {
        String plainHost = host;
        if (!portsInKnownHosts && host.startsWith("[") && host.indexOf("]:") > 0) {
            plainHost = host.substring(1, host.indexOf("]:"));
        }
        List<SshPublicKey> keys = new ArrayList<SshPublicKey>();
        for (KnownHostsEntry entry : entries) {
            if (entry.matches(host) || entry.matches(plainHost)) {
                keys.add(entry.getPublicKey());
            }
        }
        return keys;
    }

    /**
     * Adds the known hosts of a file, which is then the one {@link #saveHostFile()} writes.
     */
    public void parse(String knownhosts) throws IOException {
        try (InputStream in = new FileInputStream(knownhosts)) {
            parse(in);
        }
        this.knownhosts = knownhosts;
    }

    /**
     * Adds the known hosts read from a stream in the known_hosts format.
     */
    public void parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("@")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length < 3) {
                throw new InvalidHostFileException("Invalid known hosts entry: " + line);
            }
            SshPublicKey key;
            try {
                key = new SshPublicKey(Base64.getDecoder().decode(fields[2]));
            } catch (IllegalArgumentException | InvalidSshKeyException ex) {
                throw new InvalidHostFileException("Invalid key in known hosts entry: " + line);
            }
            entries.add(fields[0].startsWith("|1|") ? new HashedHostEntry(fields[0], key) : new HostEntry(fields[0], key));
        }
    }

    /**
     * @return the file the known hosts were loaded from, or null
     */
    public String getKnownhosts() {
        return knownhosts;
    }

    public void saveHostFile() throws IOException {
        if (knownhosts == null) {
            throw new IOException("No known hosts file has been loaded");
        }
        saveHostFile(knownhosts);
    }

    public void saveHostFile(String knownhosts) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(knownhosts), StandardCharsets.US_ASCII)) {
            for (KnownHostsEntry entry : entries) {
                out.write(entry.toString());
                out.write('\n');
            }
        }
    }

    /**
     * Allows a key for a host.
     *
     * @param always kept for the callers: entries live in memory until a save
     */
    public void allowHost(String host, SshPublicKey pk, boolean always) throws InvalidHostFileException {
        entries.add(new HostEntry(host, pk));
    }

    public void removeAllowedHost(String host) {
        for (Iterator<KnownHostsEntry> it = entries.iterator(); it.hasNext();) {
            try {
                if (it.next().matches(host)) {
                    it.remove();
                }
            } catch (InvalidHostFileException ex) {
                // an entry that cannot be matched is not this host's
            }
        }
    }

    public void removeAllAllowedHosts() {
        entries.clear();
    }

    public Collection<KnownHostsEntry> getKnownHostEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * One known hosts line: a host field and a key.
     */
    public abstract static class KnownHostsEntry {

        private final String hostField;

        private final SshPublicKey key;

        KnownHostsEntry(String hostField, SshPublicKey key) {
            this.hostField = hostField;
            this.key = key;
        }

        public abstract boolean matches(String host) throws InvalidHostFileException;

        public SshPublicKey getPublicKey() {
            return key;
        }

        String getHostField() {
            return hostField;
        }

        /**
         * @return the entry as a known_hosts line
         */
        @Override
        public String toString() {
            return hostField + " " + key.getAlgorithmName() + " " + Base64.getEncoder().encodeToString(key.getEncoded());
        }
    }

    /**
     * An entry naming its hosts in clear, separated by commas.
     */
    public static class HostEntry extends KnownHostsEntry {

        public HostEntry(String hostNames, SshPublicKey key) {
            super(hostNames, key);
        }

        public String getHostName() {
            return getHostField();
        }

        public boolean matches(String host) {
            for (String name : getHostField().split(",")) {
                if (name.equalsIgnoreCase(host)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An entry whose host is hashed: "|1|" base64 salt "|" base64 HMAC-SHA1 of the host.
     */
    public static class HashedHostEntry extends KnownHostsEntry {

        public HashedHostEntry(String hashedHostName, SshPublicKey key) {
            super(hashedHostName, key);
        }

        public String getHashedHostName() {
            return getHostField();
        }

        public boolean matches(String host) throws InvalidHostFileException {
            String[] parts = getHostField().split("\\|");
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(Base64.getDecoder().decode(parts[2]), "HmacSHA1"));
                byte[] hash = mac.doFinal(host.getBytes(StandardCharsets.US_ASCII));
                return MessageDigest.isEqual(hash, Base64.getDecoder().decode(parts[3]));
            } catch (GeneralSecurityException | RuntimeException ex) {
                throw new InvalidHostFileException("Invalid hashed known hosts entry: " + getHostField());
            }
        }
    }
}
