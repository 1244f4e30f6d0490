/*
 * Tests the SFTP client directly against an SSHD server that the class starts once. Setup writes a
 * passphrase-protected key pair and hands it to the server, then stores the host and port the
 * server reports. The client factory fetches the server's host key and registers it as known, so
 * those clients pass host validation. Each test then checks one login path or one way the
 * connection is refused: file operations after a password login, an unknown or altered host key, a
 * wrong password, and a key login that needs its passphrase.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.nortetix.ftpeek.SftpTestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SSHFTPClientTest {

    @TempDir
    static Path dir;

    static Path home;

    static String host;

    static int port;

    static Path keyFile;

    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createDirectory(dir.resolve("home"));
        keyFile = dir.resolve("id_rsa");
        // The key pair goes to keyFile under the passphrase, and its result is passed to the
        // server so that key can log in, which the public-key test relies on.
        String[] hostPort = SftpTestServer.start(home, SftpTestServer.writeKeyPair(keyFile, "pass phrase")).split(":");
        host = hostPort[0];
        port = Integer.parseInt(hostPort[1]);
    }

    /** A client for the test server, whose host key is known as fetched by getHostPublicKey. */
    private static SSHFTPClient client() throws Exception {
        SSHFTPClient client = new SSHFTPClient();
        client.setRemoteHost(host);
        client.setRemotePort(port);
        String key = SSHFTPClient.getHostPublicKey(host, port).toOpenSSHString();
        // The known-hosts entry is one OpenSSH-format line, read as US-ASCII from a stream, for
        // this host name only.
        client.getValidator().addKnownHost(host, new ByteArrayInputStream(key.getBytes(StandardCharsets.US_ASCII)));
        return client;
    }

    @Test
    void passwordLoginThenFileOperations() throws Exception {
        SSHFTPClient client = client();
        client.setAuthentication(SftpTestServer.USER, SftpTestServer.PASSWORD);
        client.connect();
        byte[] data = "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);

        client.put(data, "a.txt");
        // The check reads the server's home folder directly instead of downloading the file.
        assertArrayEquals(data, Files.readAllBytes(home.resolve("a.txt")));
        client.mkdir("sub");
        client.rename("a.txt", "sub/b.txt");
        assertFalse(client.exists("a.txt"));
        client.chdir("sub");
        // pwd reports "/sub", so the server shows the home folder as its root.
        assertEquals("/sub", client.pwd());
        String[] names = client.dir();
        Arrays.sort(names);
        // SFTP listings include "." and ".."; sorting makes the comparison independent of server
        // order.
        assertArrayEquals(new String[] {".", "..", "b.txt"}, names);
        client.cdup();
        // A wildcard in the path restricts the details listing to one file, whose size is the 14
        // bytes of the two lines.
        FTPFile[] files = client.dirDetails("sub/*.txt");
        assertEquals(1, files.length);
        assertEquals(data.length, files[0].size());
        Path local = dir.resolve("b.txt");
        client.get(local.toString(), "sub/b.txt");
        assertArrayEquals(data, Files.readAllBytes(local));
        client.delete("sub/b.txt");
        client.rmdir("sub");
        assertFalse(Files.exists(home.resolve("sub")));
        client.quit();
        assertFalse(client.connected());
    }

    @Test
    void unknownOrChangedHostKeyIsRefused() throws Exception {
        SSHFTPClient client = new SSHFTPClient();
        client.setRemoteHost(host);
        client.setRemotePort(port);
        client.setAuthentication(SftpTestServer.USER, SftpTestServer.PASSWORD);
        // With no known host registered, the transport refuses the server's key before login.
        assertThrows(TransportProtocolException.class, client::connect);

        byte[] blob = SSHFTPClient.getHostPublicKey(host, port).getSshPublicKey().getEncoded();
        // Flipping the lowest bit of the last byte keeps the encoding's length and algorithm but
        // makes a key different from the server's.
        blob[blob.length - 1] ^= 1;
        // The entry is the algorithm name reported by the validator, a space, then the altered key
        // in Base64.
        String otherKey = client.getValidator().getHostPublicKey().getAlgorithm() + " " + Base64.getEncoder().encodeToString(blob);
        client.getValidator().addKnownHost(host, new ByteArrayInputStream(otherKey.getBytes(StandardCharsets.US_ASCII)));
        // With a different key known for the host, the server's real key is refused and the
        // message says so.
        TransportProtocolException ex = assertThrows(TransportProtocolException.class, client::connect);
        assertTrue(ex.getMessage().contains("refused"), ex.getMessage());
        assertFalse(client.connected());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        SSHFTPClient client = client();
        client.setAuthentication(SftpTestServer.USER, "wrong");
        IOException ex = assertThrows(IOException.class, client::connect);
        // A rejected password surfaces as an IOException whose message begins "Authentication
        // failed".
        assertTrue(ex.getMessage().startsWith("Authentication failed"), ex.getMessage());
        assertFalse(client.connected());
    }

    @Test
    void publicKeyLoginNeedsItsPassphrase() throws Exception {
        SSHFTPClient client = client();
        // This overload takes the key file, the user and the key's passphrase; a wrong passphrase
        // fails the connect.
        client.setAuthentication(keyFile.toString(), SftpTestServer.USER, "wrong");
        assertThrows(IOException.class, client::connect);
        client.setAuthentication(keyFile.toString(), SftpTestServer.USER, "pass phrase");
        client.connect();
        // Checking that the root exists is a simple probe that the session works after the key
        // login.
        assertTrue(client.exists("/"));
        client.quit();
    }
}
