/*
 * Runs the plug-in's SFTP jobs through PipeParent against SftpTestServer, serving home. start()
 * writes two key pairs, id_plain without a passphrase and id_secret with one, then starts the
 * server with home and both public keys and keeps the "host:port" it returns. Each connect passes
 * a host key, normally the one FTPeek_GetPublicKey fetched, and the tests check what the jobs did
 * by reading home directly. The server lists "." and "..", so expected listings include them.
 */
package com.nortetix.ftpeek;

import com.nortetix.fmkit.PipeParent;
import com.nortetix.fmkit.PluginHarness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nortetix.fmkit.PluginHarness.q;
import static com.nortetix.fmkit.PluginHarness.assertError;
import static org.junit.jupiter.api.Assertions.*;

/**
 * FTPeek's SFTP jobs, called through PipeParent as FileMaker calls them, against a local Apache MINA SSHD server.
 * SFTP has no edtFTPj/PRO licence check.
 */
class SftpJobsTest {
    /**
     * Static, so the keys and the server's home stay in one folder for the whole class.
     */
    @TempDir
    static Path dir;
    private static Path keys;
    private static Path home;
    private static String hostPort;
    private static String plainKeyPublic;
    private static PipeParent plugin;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        keys = Files.createDirectory(dir.resolve("keys"));
        home = Files.createDirectory(dir.resolve("home"));
        // writeKeyPair returns the public key text; it is kept because hostKeyAndAuthentication
        // passes it as a wrong host key.
        plainKeyPublic = SftpTestServer.writeKeyPair(keys.resolve("id_plain"), null);
        hostPort = SftpTestServer.start(home, plainKeyPublic, SftpTestServer.writeKeyPair(keys.resolve("id_secret"), "pass phrase"));
        plugin = PluginHarness.plugin();
        assertEquals("", call("FTPeek_SetErrorCapture(1)"));
    }

    @AfterAll
    static void stop() throws IOException {
        call("FTPeek_Disconnect");
    }

    private static String call(String line) throws IOException {
        return plugin.call(line);
    }

    private static String connect(String hostKey, String password, String... options) throws IOException {
        // Argument order: host:port, host key, user, password, then options, each quoted as
        // "Name=value".
        StringBuilder line = new StringBuilder("FTPeek_ConnectSFTP(" + q(hostPort) + "; " + q(hostKey) + "; \"user\"; " + q(password));
        for (String option : options) {
            line.append("; ").append(q(option));
        }
        return call(line + ")");
    }

    @Test
    void transferFlow() throws Exception {
        File upload = local.resolve("a.txt").toFile();
        Files.writeString(upload.toPath(), "first\n");
        Path bin = local.resolve("c.bin");
        byte[] binary = {0, 1, 2, (byte) 0xff, 13, 10, 13};
        Files.write(bin, binary);

        String hostKey = call("FTPeek_GetPublicKey(" + q(hostPort) + ")");
        // A host key is the algorithm name, a space, then base64 text.
        assertTrue(hostKey.matches("[a-z0-9-]+ [A-Za-z0-9+/]+=*"), hostKey);
        assertEquals("", connect(hostKey, SftpTestServer.PASSWORD));
        assertEquals("1", call("FTPeek_IsConnected"));
        assertEquals("/", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_MakeDir(\"docs/sub\")"));
        assertEquals("", call("FTPeek_MakeDir(\"docs/sub\")")); // existing path: nothing to do
        assertTrue(Files.isDirectory(home.resolve("docs/sub")));
        assertEquals("", call("FTPeek_ChangeDir(\"docs\")"));
        assertEquals("/docs", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_UploadFile(\"a.txt\"; " + q(upload) + ")"));
        assertEquals("", call("FTPeek_UploadFileFromField(\"b.txt\"; \"Grüße\"; \"UTF-8\")"));
        assertEquals("", call("FTPeek_UploadFileFromContainer(\"sub/\"; container:" + bin + ")"));
        assertEquals("first\n", Files.readString(home.resolve("docs/a.txt")));
        assertEquals("Grüße", Files.readString(home.resolve("docs/b.txt")));
        assertArrayEquals(binary, Files.readAllBytes(home.resolve("docs/sub/c.bin")));

        // the server lists "." and ".." too
        assertEquals(".\r..\ra.txt\rb.txt\rsub", sortedLines(call("FTPeek_GetFileList")));
        assertEquals(".\r..\rc.bin", sortedLines(call("FTPeek_GetFileList(\"sub\")")));
        // 7 bytes, since ü and ß take two bytes each in UTF-8.
        assertEquals("7", call("FTPeek_GetFileInfo(\"b.txt\"; \"size\")")); // bytes, not chars
        assertTrue(call("FTPeek_GetFileInfo(\"b.txt\"; \"moddate\")").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        assertEquals("", call("FTPeek_DownloadFile(\"a.txt\"; " + q(local) + "; \"a-copy.txt\")"));
        assertEquals("first\n", Files.readString(local.resolve("a-copy.txt")));
        assertEquals("Grüße", call("FTPeek_DownloadFileToField(\"b.txt\"; \"UTF-8\")"));
        Path container = Path.of(call("FTPeek_DownloadFileToContainer(\"sub/c.bin\")"));
        assertEquals("c.bin", container.getFileName().toString());
        assertArrayEquals(binary, Files.readAllBytes(container));

        assertEquals("", call("FTPeek_Rename(\"a.txt\"; \"renamed.txt\")"));
        assertTrue(Files.exists(home.resolve("docs/renamed.txt")) && !Files.exists(home.resolve("docs/a.txt")));
        assertEquals("", call("FTPeek_ChangeDir(\"sub\")"));
        assertEquals("/docs/sub", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_ChangeDirUp"));
        assertEquals("/docs", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_ChangeDirRoot"));
        assertEquals("/", call("FTPeek_GetCurrentDir"));

        // keep.bin does not match *.txt, so it shows that the wildcard delete below spares other
        // files.
        assertEquals("", call("FTPeek_UploadFileFromField(\"docs/keep.bin\"; \"k\")"));
        assertEquals("", call("FTPeek_DeleteFile(\"docs/renamed.txt\")"));
        assertEquals("", call("FTPeek_DeleteFile(\"docs/*.txt\"; \"wildcards=true\")"));
        assertFalse(Files.exists(home.resolve("docs/renamed.txt")) || Files.exists(home.resolve("docs/b.txt")));
        assertTrue(Files.exists(home.resolve("docs/keep.bin")) && Files.isDirectory(home.resolve("docs/sub")));
        // Unlike FTP, the plug-in reports a non-empty folder with its own message.
        assertError(call("FTPeek_DeleteDir(\"docs/sub\")"), "Directory docs/sub is not empty");
        assertEquals("", call("FTPeek_DeleteDir(\"docs\"; \"recursive=true\")"));
        assertFalse(Files.exists(home.resolve("docs")));

        assertEquals("", call("FTPeek_Disconnect"));
        assertEquals("0", call("FTPeek_IsConnected"));
        assertError(call("FTPeek_GetFileList"), "not connected");
    }

    @Test
    void hostKeyAndAuthentication() throws Exception {
        Files.writeString(home.resolve("auth.txt"), "ok");
        String hostKey = call("FTPeek_GetPublicKey(" + q(hostPort) + ")");

        // An empty password with PublicKeyAuth=1 logs in with the key file id_plain.
        assertEquals("", connect(hostKey, "", "PublicKeyAuth=1", "PrivateKeyPath=" + keys.resolve("id_plain")));
        assertEquals("ok", call("FTPeek_DownloadFileToField(\"auth.txt\")"));
        // ChallengePassword carries the same text that encrypted id_secret in start().
        assertEquals("", connect(hostKey, "", "PublicKeyAuth=1", "PrivateKeyPath=" + keys.resolve("id_secret"), "ChallengePassword=pass phrase"));
        assertEquals("ok", call("FTPeek_DownloadFileToField(\"auth.txt\")"));
        assertEquals("", call("FTPeek_Disconnect"));

        // The client's own public key does not match the server's host key; the message names
        // [localhost] and the port taken from hostPort.
        assertError(connect(plainKeyPublic, SftpTestServer.PASSWORD), "host key of [localhost]:" + hostPort.split(":")[1] + " was refused");
        assertError(connect("", SftpTestServer.PASSWORD), "Public key must not be empty, use FTPeek_GetPublicKey() function.");
        assertError(connect("ERROR", SftpTestServer.PASSWORD), "make sure FTPeek_GetPublicKey() function is not returning ERROR");
        assertError(connect(hostKey, "wrong"), "Authentication failed for user 'user'");
        // The wrong passphrase for id_secret makes the login fail.
        assertError(connect(hostKey, "", "PublicKeyAuth=1", "PrivateKeyPath=" + keys.resolve("id_secret"), "ChallengePassword=wrong"), "Authentication failed");
        // None of the failed connects leaves a connection open.
        assertEquals("0", call("FTPeek_IsConnected"));
        // GetPublicKey on localhost port 1 must fail with "ERROR".
        assertEquals("ERROR", call("FTPeek_GetPublicKey(\"localhost:1\")"));
    }

    private static String sortedLines(String list) {
        return String.join("\r", new java.util.TreeSet<>(java.util.Arrays.asList(list.split("\r"))));
    }
}
