/*
 * Runs the plug-in's FTPS jobs through PipeParent against FtpsTestServer, which has an explicit
 * and an implicit TLS port and records in secureTransfers whether each data transfer was
 * encrypted. start() turns the edtFTPj/PRO licence flag on, starts the server in serverDir, then
 * the plug-in. Tests clear secureTransfers right after connecting, so only the transfers of the
 * jobs that follow are checked. connect() quotes each option with q, so options are written as
 * "Name=value"; most tests pass ValidateServerCertificate=0 because the JVM does not trust the
 * server's certificate by default, as serverCertificateDecision shows.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.ssl.FtpsTestServer;
import com.enterprisedt.util.license.License;
import com.nortetix.fmkit.PipeParent;
import com.nortetix.fmkit.PluginHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nortetix.fmkit.PluginHarness.q;
import static com.nortetix.fmkit.PluginHarness.assertError;
import static org.junit.jupiter.api.Assertions.*;

/**
 * FTPeek's FTPS jobs, called through PipeParent as FileMaker calls them, against a local Apache FtpServer with an
 * explicit and an implicit TLS listener. The edtFTPj/PRO licence check is passed the only way there is: this
 * test's own call.
 */
class FtpsJobsTest {
    /**
     * Static, so the server's files and trust store live in one folder for the whole class.
     */
    @TempDir
    static Path serverDir;

    private static FtpsTestServer server;
    private static PipeParent plugin;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        License.setLicensedForTesting(true);
        server = FtpsTestServer.start(serverDir);
        plugin = PluginHarness.plugin();
        assertEquals("", call("FTPeek_SetErrorCapture(1)"));
    }

    @AfterAll
    static void stop() throws IOException {
        call("FTPeek_Disconnect");
        server.stop();
    }

    private static String call(String line) throws IOException {
        return plugin.call(line);
    }

    private static String connect(int port, String... options) throws IOException {
        StringBuilder line = new StringBuilder("FTPeek_ConnectFTPS(\"127.0.0.1:" + port + "\"; \"user\"; \"secret\"");
        for (String option : options) {
            line.append("; ").append(q(option));
        }
        return call(line + ")");
    }

    @Test
    void explicitFtpsJobsUsePrivateDataChannels() throws Exception {
        Path upload = local.resolve("a.txt");
        Files.writeString(upload, "first\n");
        Path bin = local.resolve("c.bin");
        byte[] binary = {0, 1, 2, (byte) 0xff, 13, 10, 13};
        Files.write(bin, binary);

        assertEquals("", connect(server.explicitPort, "ValidateServerCertificate=0"));
        // Cleared after the connect so only data transfers from the jobs below are counted.
        server.secureTransfers.clear();
        assertEquals("", call("FTPeek_MakeDir(\"docs/sub\")"));
        assertEquals("", call("FTPeek_ChangeDir(\"docs\")"));
        assertEquals("/docs", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_UploadFile(\"a.txt\"; " + q(upload) + ")"));
        assertEquals("", call("FTPeek_UploadFileFromField(\"b.txt\"; \"Grüße\"; \"UTF-8\")"));
        assertEquals("", call("FTPeek_UploadFileFromContainer(\"sub/\"; container:" + bin + ")"));
        assertEquals("a.txt\rb.txt\rsub", sorted(call("FTPeek_GetFileList")));
        assertEquals("7", call("FTPeek_GetFileInfo(\"b.txt\"; \"size\")"));

        assertEquals("", call("FTPeek_DownloadFile(\"a.txt\"; " + q(local) + "; \"a-copy.txt\")"));
        assertEquals("first\n", Files.readString(local.resolve("a-copy.txt")));
        assertEquals("Grüße", call("FTPeek_DownloadFileToField(\"b.txt\"; \"UTF-8\")"));
        assertArrayEquals(binary, Files.readAllBytes(Path.of(call("FTPeek_DownloadFileToContainer(\"sub/c.bin\")"))));

        assertTrue(call("FTPeek_ExecuteCommand(\"SYST\")").contains("UNIX"));
        assertEquals("", call("FTPeek_Rename(\"a.txt\"; \"renamed.txt\")"));
        assertEquals("", call("FTPeek_DeleteFile(\"renamed.txt\")"));
        assertEquals("", call("FTPeek_DeleteFile(\"sub/c.bin\")"));
        assertEquals("", call("FTPeek_DeleteDir(\"sub\")"));
        assertEquals("b.txt", call("FTPeek_GetFileList"));
        // At least one transfer must be recorded, and none of them may have used a clear data
        // channel.
        assertFalse(server.secureTransfers.isEmpty());
        assertFalse(server.secureTransfers.contains(false), server.secureTransfers.toString());
        assertEquals("", call("FTPeek_Disconnect"));
    }

    @Test
    void implicitFtpsAndConnectOptions() throws Exception {
        // The implicit port needs ImplicitFTPS=1; the other options only have to be accepted
        // without breaking transfers.
        assertEquals("", connect(server.implicitPort, "ValidateServerCertificate=0", "ImplicitFTPS=1", "ActiveMode=1",
            "Encoding=UTF-8", "DisableDataSslClosure=1", "DisableControlWaitOnClose=1"));
        server.secureTransfers.clear();
        assertEquals("", call("FTPeek_UploadFileFromField(\"i.txt\"; \"implicit\")"));
        assertEquals("implicit", call("FTPeek_DownloadFileToField(\"i.txt\")"));
        // One upload and one download, both over TLS data channels.
        assertEquals(Arrays.asList(true, true), server.awaitTransfers(2));

        // StartWithClearDataChannels=1 on the explicit port makes the next download use a clear
        // data channel, recorded as false.
        assertEquals("", connect(server.explicitPort, "ValidateServerCertificate=0", "StartWithClearDataChannels=1",
            "DisableSslClosure=1"));
        server.secureTransfers.clear();
        assertEquals("implicit", call("FTPeek_DownloadFileToField(\"i.txt\")"));
        assertEquals(Arrays.asList(false), server.awaitTransfers(1));
        assertEquals("", call("FTPeek_Disconnect"));
    }

    @Test
    void serverCertificateDecision() throws IOException {
        // validation is on by default: a certificate the JVM does not trust is refused
        assertError(connect(server.explicitPort), "not trusted");
        assertError(connect(server.implicitPort, "ImplicitFTPS=1"), "not trusted");
        // trusted through the JVM's trust store
        System.setProperty("javax.net.ssl.trustStore", server.trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            assertEquals("", connect(server.explicitPort));
            assertEquals("/", call("FTPeek_GetCurrentDir"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
        // a server that does not speak TLS where it should
        assertError(connect(server.explicitPort, "ValidateServerCertificate=0", "ImplicitFTPS=1"), "handshake");
        assertEquals("", call("FTPeek_Disconnect"));
    }

    /**
     * Puts the CR-separated names in order so the listing does not depend on the server's order.
     */
    private static String sorted(String list) {
        return String.join("\r", new TreeSet<>(Arrays.asList(list.split("\r"))));
    }
}
