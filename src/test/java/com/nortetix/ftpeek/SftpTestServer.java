package com.nortetix.ftpeek;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/**
 * An SFTP server for tests (Apache MINA SSHD) on a free localhost port. It runs until the JVM ends.
 */
public final class SftpTestServer {

    public static final String USER = "user";

    public static final String PASSWORD = "secret";

    private SftpTestServer() {
    }

    /**
     * Starts a server that shows home as "/" to USER, who logs in with PASSWORD or an authorized key.
     *
     * @param authorizedKeys OpenSSH public key lines, "type base64"
     * @return "localhost:port"
     */
    public static String start(Path home, String... authorizedKeys) throws Exception {
        List<String> keys = List.of(authorizedKeys);
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && keys.contains(PublicKeyEntry.toString(key)));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
        sshd.start();
        return "localhost:" + sshd.getPort();
    }

    /**
     * Writes a new RSA private key to a file, encrypted when a passphrase is given.
     *
     * @return its public key as an OpenSSH line, "ssh-rsa base64"
     */
    public static String writeKeyPair(Path privateKeyFile, String passphrase) throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        pair.writePrivateKey(privateKeyFile.toString(), passphrase != null ? passphrase.getBytes(StandardCharsets.UTF_8) : null);
        return "ssh-rsa " + Base64.getEncoder().encodeToString(pair.getPublicKeyBlob());
    }
}
