/*
 * Exercises the edtFTPj/PRO client against a local FtpTestServer that is started once for the
 * class and stopped after it. The tests cover licence enforcement, passive and active binary
 * transfers, ASCII line-ending conversion, multi-line replies, file and directory commands,
 * listing parsing and error reply codes. Before each test the library is marked as licensed, and
 * connect returns a client already logged in to the server. Tests check what reached the server by
 * reading and writing its home folder directly, using different file names in each test.
 */
package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.util.license.License;
import com.nortetix.ftpeek.FtpTestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FTPClientTest {

    private static FtpTestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = FtpTestServer.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Restores the testing licence before each test, so every test starts licensed whatever ran
     * before it.
     */
    @BeforeEach
    void licensed() {
        License.setLicensedForTesting(true);
    }

    /**
     * Connects over loopback to the shared server's port in the given data-connection mode and
     * logs in with the server's account; the caller must quit the client.
     */
    private static ProFTPClient connect(FTPConnectMode mode) throws Exception {
        ProFTPClient client = new ProFTPClient();
        client.setRemoteHost("127.0.0.1");
        client.setRemotePort(server.port);
        client.setConnectMode(mode);
        client.connect();
        client.login(FtpTestServer.USER, FtpTestServer.PASSWORD);
        return client;
    }

    /** The edtFTPj/PRO licence check stays in force: the key FTPeekPlugin sets is refused. */
    @Test
    void licenceCheckRefusesTheKey() {
        // Testing mode is turned off so the real key check runs; the finally block turns it back
        // on, so a failed assertion cannot leave the other tests unlicensed.
        License.setLicensedForTesting(false);
        try {
            License.setLicenseDetails("ExampleLicensee", "LICENSE-KEY-PLACEHOLDER");
            // The refusal comes from the constructor, so building a client is enough to trigger
            // it.
            IllegalStateException ex = assertThrows(IllegalStateException.class, ProFTPClient::new);
            assertTrue(ex.getMessage().contains("edtFTPj/PRO licence"), ex.getMessage());
        } finally {
            License.setLicensedForTesting(true);
        }
    }

    /** Binary data goes up and down unchanged, and listings work, over both kinds of data connection. */
    @Test
    void transfersOverPassiveAndActiveDataConnections() throws Exception {
        // Casting i to a byte cycles through all 256 values (i = 256 gives 0 again), so every byte
        // value, including CR and LF, is sent and any unwanted conversion would show.
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        for (FTPConnectMode mode : new FTPConnectMode[] { FTPConnectMode.PASV, FTPConnectMode.ACTIVE }) {
            ProFTPClient client = connect(mode);
            String name = "bin-" + mode + ".dat";
            client.put(bytes, name);
            // The disk copy is checked before the download, so a fault on the way up can be told
            // apart from one on the way down.
            assertArrayEquals(bytes, Files.readAllBytes(new File(server.home, name).toPath()), mode.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.get(out, name);
            assertArrayEquals(bytes, out.toByteArray(), mode.toString());
            assertTrue(Arrays.asList(client.dir()).contains(name), mode.toString());
            FTPFile file = client.fileDetails(name);
            assertEquals(bytes.length, file.size());
            assertFalse(file.isDir());
            client.quit();
            // After quit the client reports itself disconnected, so the next mode starts a fresh
            // connection.
            assertFalse(client.connected());
        }
    }

    /** ASCII mode sends CR, LF and CRLF as CRLF, and turns each line ending it receives into the local one. */
    @Test
    void asciiTransfersConvertLineEndings() throws Exception {
        ProFTPClient client = connect(FTPConnectMode.PASV);
        client.setType(FTPTransferType.ASCII);
        // the server itself then passes bytes as they are, so only the client's conversion is seen
        client.quote("TYPE I");
        // A lone CR, a lone LF and a CRLF each become one CRLF, so the 8 bytes a\rb\nc\r\nd arrive
        // as 10 bytes and the existing CRLF is not doubled.
        client.put("a\rb\nc\r\nd".getBytes(StandardCharsets.US_ASCII), "up.txt");
        assertEquals("a\r\nb\r\nc\r\nd", new String(Files.readAllBytes(new File(server.home, "up.txt").toPath()), StandardCharsets.US_ASCII));
        // Written straight to disk, bypassing the client, with a CRLF, a lone LF and a trailing
        // lone CR.
        Files.write(new File(server.home, "down.txt").toPath(), "x\r\ny\nz\r".getBytes(StandardCharsets.US_ASCII));
        String eol = System.lineSeparator();
        // Each of the three endings becomes the local separator, so the expected text is built
        // from System.lineSeparator rather than from fixed bytes.
        assertEquals("x" + eol + "y" + eol + "z" + eol, new String(client.get("down.txt"), StandardCharsets.US_ASCII));
        client.setType(FTPTransferType.BINARY);
        // In binary mode the same file comes back byte for byte, which shows that the conversion
        // above came from the client's ASCII type.
        assertEquals("x\r\ny\nz\r", new String(client.get("down.txt"), StandardCharsets.US_ASCII));
        client.quit();
    }

    /** A multi-line reply is read to its last line, so the next command gets its own reply. */
    @Test
    void multiLineReplyIsReadWhole() throws Exception {
        ProFTPClient client = connect(FTPConnectMode.PASV);
        String help = client.quote("HELP");
        // If the client stopped at the first reply line, the leftover lines would be read as the
        // reply to PWD, and the next assertion would fail.
        assertTrue(help.contains("\n") && help.endsWith("214 End of help."), help);
        assertEquals("/", client.pwd());
        client.quit();
    }

    /** Directory and file commands, as the plug-in's jobs use them. */
    @Test
    void fileAndDirectoryCommands() throws Exception {
        ProFTPClient client = connect(FTPConnectMode.PASV);
        client.mkdir("d");
        client.chdir("d");
        assertEquals("/d", client.pwd());
        client.put("12345".getBytes(StandardCharsets.US_ASCII), "one.txt");
        client.put("x".getBytes(StandardCharsets.US_ASCII), "two.bin");
        client.rename("one.txt", "three.txt");
        assertEquals(5, client.size("three.txt"));
        long onDisk = new File(server.home, "d/three.txt").lastModified();
        // Compared in whole seconds, which drops the milliseconds that the time on disk can carry.
        assertEquals(onDisk / 1000, client.modtime("three.txt").getTime() / 1000);
        assertTrue(client.exists("three.txt"));
        client.cdup();
        assertTrue(client.exists("d"));
        assertFalse(client.exists("nothing"));
        // Deletes only the .txt files inside d, without recursing, so two.bin must be the only
        // name left in its listing.
        client.mdelete("d", "*.txt", false);
        assertEquals(Arrays.asList("two.bin"), Arrays.asList(client.dir("d")));
        // The true flag removes d even though two.bin is still inside it, and the disk check below
        // confirms it is gone.
        client.rmdir("d", true);
        assertFalse(new File(server.home, "d").exists());
        client.quit();
    }

    /** UNIX and Windows listing lines, as servers send them. */
    @Test
    void listingLinesAreParsed() throws Exception {
        // The "total" line yields no entry, so six lines give five files.
        FTPFile[] files = new FTPFileFactory().parse(new String[] {
            "total 8",
            "drwxr-xr-x   2 owner group     4096 Jan  5  2021 sub dir",
            "-rw-r--r--   1 owner        1234 Feb 28 13:45 file.txt",
            "lrwxrwxrwx   1 owner group        7 Mar  1  2020 link -> target",
            "01-12-23  03:45PM       <DIR>          Win Folder",
            "11-30-2023  15:45                 99 win file.txt" });
        assertEquals(5, files.length);
        assertTrue(files[0].isDir());
        assertEquals("sub dir", files[0].getName());
        assertEquals("group", files[0].getGroup());
        // The deprecated Date constructor counts years from 1900 and months from 0, so 121 and 0
        // stand for the year and month written in the listing line, at local midnight.
        assertEquals(new Date(121, 0, 5), files[0].lastModified());
        assertEquals("file.txt", files[1].getName());
        assertEquals(1234, files[1].size());
        assertEquals("owner", files[1].getOwner());
        // This line has only one name column before the size, so that name is taken as the owner
        // and the group stays null.
        assertNull(files[1].getGroup());
        // This line has a time but no year, so the parser chooses the year; the test only requires
        // that the date is no more than a day (86400000 ms) in the future.
        assertTrue(files[1].lastModified().getTime() <= System.currentTimeMillis() + 86400000L);
        assertEquals("link", files[2].getName());
        assertEquals("target", files[2].getLinkedName());
        assertTrue(files[3].isDir());
        assertEquals("Win Folder", files[3].getName());
        // The Windows date 01-12-23 is read month first, giving month index 0 and day 12, and
        // 03:45PM becomes hour 15.
        assertEquals(new Date(123, 0, 12, 15, 45), files[3].lastModified());
        assertEquals("win file.txt", files[4].getName());
        assertEquals(99, files[4].size());
        // The four-digit-year form with a 24-hour time: 11-30 gives month index 10 and day 30.
        assertEquals(new Date(123, 10, 30, 15, 45), files[4].lastModified());
    }

    /** What a user meets: a wrong password (530), a missing file (550), no connection. */
    @Test
    void errorsCarryTheReplyCode() throws Exception {
        ProFTPClient client = new ProFTPClient();
        // Before any connection there is no server reply, so the exception carries -1 as its reply
        // code.
        assertEquals(-1, assertThrows(FTPException.class, client::pwd).getReplyCode());
        client.setRemoteHost("127.0.0.1");
        client.setRemotePort(server.port);
        client.connect();
        // A refused login leaves the connection open, and the correct login on the next line
        // succeeds on it.
        assertEquals(530, assertThrows(FTPException.class, () -> client.login(FtpTestServer.USER, "wrong")).getReplyCode());
        client.login(FtpTestServer.USER, FtpTestServer.PASSWORD);
        // A failed download leaves the session usable, since pwd still answers after it.
        assertEquals(550, assertThrows(FTPException.class, () -> client.get("missing.txt")).getReplyCode());
        assertEquals("/", client.pwd());
        client.quit();
    }
}
