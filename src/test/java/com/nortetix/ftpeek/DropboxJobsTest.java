/*
 * Drives the plug-in's Dropbox jobs end to end through PipeParent calls, with DropboxStandIn
 * serving a temporary folder so each remote change can be checked on disk. start() starts
 * DropboxStandIn, puts its base URL in a system property and only then creates the plug-in, so
 * DropboxModel loads with that address. token() walks the authorization-code flow as a user would,
 * and call() turns an "ERROR" result into a failed assertion that carries FTPeek_LastError. The
 * folder is static and shared by all tests, so files written by one test stay visible to the
 * others.
 */
package com.nortetix.ftpeek;

import com.nortetix.fmkit.PipeParent;
import com.nortetix.fmkit.PluginHarness;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The Dropbox jobs through the plug-in, against DropboxStandIn serving a temporary folder. */
class DropboxJobsTest {
    /**
     * Static, so one folder serves as the Dropbox root for every test in the class; a file at
     * many/f0 in it is listed as /many/f0.
     */
    @TempDir
    static Path folder;
    private static DropboxStandIn standIn;
    private static PipeParent plugin;

    @BeforeAll
    static void start() throws Exception {
        standIn = new DropboxStandIn(folder, 0);
        // DropboxModel reads it once, when it loads
        System.setProperty("com.nortetix.ftpeek.dropbox.baseUrl", standIn.getBaseUrl());
        // Created after the property is set; the other order would let DropboxModel load without
        // the local base URL.
        plugin = PluginHarness.plugin();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /** What the user does: opens the auth URL, agrees, and hands the code shown to GetAccessTokenDropbox. */
    private static String token() throws IOException {
        // Called through plugin.call rather than call(), so a failure comes back as the text
        // "ERROR" instead of failing here.
        String url = plugin.call("FTPeek_GetAuthUrlDropbox");
        try (InputStream page = new URL(url.replaceFirst("^https://[^/]+", standIn.getBaseUrl())).openStream()) {
            // The whole page body, read as UTF-8, is handed over as the authorization code.
            return plugin.call("FTPeek_GetAccessTokenDropbox ( \"" + new String(page.readAllBytes(), StandardCharsets.UTF_8) + "\" )");
        }
    }

    private static String call(String line) throws IOException {
        String result = plugin.call(line);
        // The message supplier is lazy, so FTPeek_LastError is only asked for when the result
        // really is "ERROR".
        assertNotEquals("ERROR", result, () -> line + " failed: " + lastError());
        return result;
    }

    /**
     * Turns an IOException into text so the method can run inside assertion message lambdas, which
     * cannot throw checked exceptions.
     */
    private static String lastError() {
        try {
            return plugin.call("FTPeek_LastError");
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static Set<String> list(String dir) throws IOException {
        // The result is CR-separated; the TreeSet makes comparisons independent of order. An empty
        // listing splits into one empty string, giving the set {""}.
        return new TreeSet<>(Arrays.asList(call("FTPeek_GetFileList ( \"" + dir + "\" )").split("\r")));
    }

    @Test
    void authorizeAndConnect() throws IOException {
        String url = call("FTPeek_GetAuthUrlDropbox");
        assertTrue(url.startsWith("https://www.dropbox.com/oauth2/authorize?"), url);
        assertTrue(url.contains("client_id=YOUR_APP_KEY") && url.contains("response_type=code"), url);
        assertFalse(url.contains("redirect_uri"), url);

        // plugin.call is used because "ERROR" is the expected result here, not a failure.
        assertEquals("ERROR", plugin.call("FTPeek_GetAccessTokenDropbox ( \"not-a-code\" )"));
        assertTrue(lastError().contains("invalid_grant"), lastError());
        String token = token();
        assertFalse(token.isEmpty() || token.equals("ERROR"), token);

        call("FTPeek_Disconnect");
        // The trailing "x" makes the token wrong, so the connect must fail and leave the plug-in
        // disconnected.
        assertEquals("ERROR", plugin.call("FTPeek_ConnectDropbox ( \"" + token + "x\" )"));
        assertTrue(lastError().contains("invalid_access_token"), lastError());
        assertEquals("0", call("FTPeek_IsConnected"));
        call("FTPeek_ConnectDropbox ( \"" + token + "\" )");
        assertEquals("1", call("FTPeek_IsConnected"));
        call("FTPeek_Disconnect");
        assertEquals("0", call("FTPeek_IsConnected"));
        assertEquals("ERROR", plugin.call("FTPeek_GetFileList"));
    }

    @Test
    void fileJobs(@TempDir Path local) throws Exception {
        call("FTPeek_ConnectDropbox ( \"" + token() + "\" )");
        Path source = Files.write(local.resolve("source.bin"), new byte[]{0, 1, 2, (byte) 255});
        Files.createDirectory(folder.resolve("many"));
        for (int i = 0; i < 12; i++) {      // more than one list_folder page
            Files.write(folder.resolve("many/f" + i), new byte[0]);
        }

        assertEquals(12, list("many").size());
        // Listings return absolute paths with a leading slash whether the argument was "many" or
        // "/many".
        assertTrue(list("/many").contains("/many/f11"));

        // The folder up does not exist yet; the upload creates it.
        call("FTPeek_UploadFile ( \"up/file.bin\" ; \"" + source + "\" )");
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(folder.resolve("up/file.bin")));
        call("FTPeek_UploadFileFromField ( \"text.txt\" ; \"Grüße\" )");
        assertEquals("Grüße", Files.readString(folder.resolve("text.txt")));
        call("FTPeek_UploadFileFromContainer ( \"box.bin\" ; container:" + source + " )");
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(folder.resolve("box.bin")));
        // containsAll, not equals, because the shared folder can also hold the e folder written by
        // existsIsFalseOnMissingPath.
        assertTrue(list("").containsAll(Set.of("/box.bin", "/many", "/text.txt", "/up")), list("").toString());

        // Arguments: remote path, local folder, and the name the copy gets there.
        call("FTPeek_DownloadFile ( \"/up/file.bin\" ; \"" + local + "\" ; \"copy.bin\" )");
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(local.resolve("copy.bin")));
        assertEquals("Grüße", call("FTPeek_DownloadFileToField ( \"text.txt\" ; \"UTF-8\" )"));
        // The container job returns a local path, whose bytes are compared with the source.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(Path.of(call("FTPeek_DownloadFileToContainer ( \"box.bin\" )"))));
        assertEquals("ERROR", plugin.call("FTPeek_DownloadFileToField ( \"missing.txt\" )"));
        assertTrue(lastError().contains("not_found"), lastError());

        call("FTPeek_MakeDir ( \"sub\" )");
        assertTrue(Files.isDirectory(folder.resolve("sub")));
        call("FTPeek_ChangeDir ( \"sub\" )");
        // The current dir is "/sub" here but "" at the root, as the check after ChangeDirUp shows.
        assertEquals("/sub", call("FTPeek_GetCurrentDir"));
        call("FTPeek_UploadFileFromField ( \"in-sub.txt\" ; \"x\" )");
        call("FTPeek_Rename ( \"in-sub.txt\" ; \"/text2.txt\" )");     // relative to absolute
        assertTrue(Files.exists(folder.resolve("text2.txt")));
        call("FTPeek_Rename ( \"/text2.txt\" ; \"moved.txt\" )");
        // An empty argument lists the current dir /sub, which now holds only moved.txt.
        assertEquals(Set.of("/sub/moved.txt"), list(""));
        // The file was uploaded as "x", one byte.
        assertEquals("1", call("FTPeek_GetFileInfo ( \"moved.txt\" ; \"size\" )"));
        assertFalse(call("FTPeek_GetFileInfo ( \"/sub/moved.txt\" ; \"moddate\" )").isEmpty());
        assertEquals("ERROR", plugin.call("FTPeek_GetFileInfo ( \"missing.txt\" ; \"size\" )"));
        assertTrue(lastError().contains("not_found"), lastError());
        call("FTPeek_ChangeDirUp");
        assertEquals("", call("FTPeek_GetCurrentDir"));

        call("FTPeek_DeleteFile ( \"sub/moved.txt\" )");
        assertFalse(Files.exists(folder.resolve("sub/moved.txt")));
        call("FTPeek_DeleteDir ( \"sub\" )");
        assertFalse(Files.exists(folder.resolve("sub")));
        // sub was already deleted, so this must fail.
        assertEquals("ERROR", plugin.call("FTPeek_DeleteFile ( \"sub\" )"));
    }

    /** No job asks whether a path exists, but a missing path must answer false, not fail. */
    @Test
    void existsIsFalseOnMissingPath() throws Exception {
        Files.write(Files.createDirectories(folder.resolve("e")).resolve("here.txt"), new byte[1]);
        // Uses DropboxModel directly, past the plug-in, so it needs its own connect with a fresh
        // token.
        DropboxModel model = new DropboxModel();
        model.connect(token());
        assertTrue(model.exists("/e/here.txt"));
        // A path without a leading slash is accepted too.
        assertFalse(model.exists("e/not-here.txt"));
    }
}
