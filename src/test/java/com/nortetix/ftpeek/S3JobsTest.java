/*
 * Runs the plug-in's S3 jobs through PipeParent against S3TestServer, which start() gets before
 * the plug-in is created so the S3 requests load with its endpoint, and in which it creates the
 * bucket jobs. connect() names the bucket as "region/bucket" and passes the server's access key
 * with a given secret. S3 has keys, not folders, so the current dir shows as the prefix "docs/"
 * and the root as "/", and listings mark sub-prefixes with a trailing slash.
 */
package com.nortetix.ftpeek;

import com.nortetix.fmkit.PipeParent;
import com.nortetix.fmkit.PluginHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nortetix.fmkit.PluginHarness.q;
import static org.junit.jupiter.api.Assertions.*;

/** FTPeek's S3 jobs, called through PipeParent as FileMaker calls them, against a local s3proxy. */
class S3JobsTest {
    private static S3TestServer server;
    private static PipeParent plugin;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        // Must come before PluginHarness.plugin(), since the endpoint property has to be set
        // before the S3 request classes load.
        server = S3TestServer.get();
        server.createBucket("jobs");
        plugin = PluginHarness.plugin();
        assertEquals("", call("FTPeek_SetErrorCapture(1)"));
    }

    private static String call(String line) throws IOException {
        return plugin.call(line);
    }

    private static String connect(String secret) throws IOException {
        // Builds FTPeek_ConnectS3("us-east-1/jobs"; access key; secret), the region and bucket
        // joined by a slash.
        return call("FTPeek_ConnectS3(\"us-east-1/jobs\"; " + q(server.accessKey) + "; " + q(secret) + ")");
    }

    private static String sortedLines(String list) {
        return String.join("\r", new TreeSet<>(Arrays.asList(list.split("\r"))));
    }

    @Test
    void transferFlow() throws Exception {
        Path upload = local.resolve("a.txt");
        Files.writeString(upload, "first\n");
        Path bin = local.resolve("c.bin");
        byte[] binary = {0, 1, 2, (byte) 0xff, 13, 10, 13};
        Files.write(bin, binary);

        assertEquals("", connect(server.secretKey));
        assertEquals("1", call("FTPeek_IsConnected"));
        // Succeeds although no key starts with docs/ yet.
        assertEquals("", call("FTPeek_ChangeDir(\"docs\")"));
        assertEquals("docs/", call("FTPeek_GetCurrentDir"));
        assertEquals("", call("FTPeek_UploadFile(\"a.txt\"; " + q(upload) + ")"));
        assertEquals("", call("FTPeek_UploadFileFromField(\"b.txt\"; \"Grüße\"; \"UTF-8\")"));
        // A path with a slash is taken from the bucket root even while the current dir is docs/;
        // the file lands under docs/sub/, as the next listing shows.
        assertEquals("", call("FTPeek_UploadFileFromContainer(\"docs/sub/\"; container:" + bin + ")"));

        assertEquals("a.txt\rb.txt\rsub/", sortedLines(call("FTPeek_GetFileList")));
        // The listing of docs/sub gives bare names, with no prefix.
        assertEquals("c.bin", call("FTPeek_GetFileList(\"docs/sub\")"));
        // "Grüße" is 7 bytes in UTF-8, since ü and ß take two bytes each.
        assertEquals("7", call("FTPeek_GetFileInfo(\"b.txt\"; \"size\")")); // bytes, not chars
        assertTrue(call("FTPeek_GetFileInfo(\"docs/sub/c.bin\"; \"moddate\")").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        assertEquals("", call("FTPeek_DownloadFile(\"a.txt\"; " + q(local) + "; \"a-copy.txt\")"));
        assertEquals("first\n", Files.readString(local.resolve("a-copy.txt")));
        assertEquals("Grüße", call("FTPeek_DownloadFileToField(\"b.txt\"; \"UTF-8\")"));
        Path container = Path.of(call("FTPeek_DownloadFileToContainer(\"docs/sub/c.bin\")"));
        assertArrayEquals(binary, Files.readAllBytes(container));

        assertEquals("", call("FTPeek_Rename(\"a.txt\"; \"renamed.txt\")"));
        assertEquals("b.txt\rrenamed.txt\rsub/", sortedLines(call("FTPeek_GetFileList")));
        assertEquals("", call("FTPeek_ChangeDirRoot"));
        assertEquals("/", call("FTPeek_GetCurrentDir"));
        // From the root, the only entry is the prefix docs/.
        assertEquals("docs/", call("FTPeek_GetFileList"));

        assertEquals("", call("FTPeek_DeleteFile(\"docs/renamed.txt\")"));
        // *.txt matches the one remaining file, b.txt, leaving the sub/ prefix.
        assertEquals("", call("FTPeek_DeleteFile(\"docs/*.txt\"; \"wildcards=true\")"));
        assertEquals("sub/", call("FTPeek_GetFileList(\"docs\")"));
        // recursive=true removes every key under docs/, so the root listing becomes "".
        assertEquals("", call("FTPeek_DeleteDir(\"docs\"; \"recursive=true\")"));
        assertEquals("", call("FTPeek_GetFileList"));

        assertEquals("", call("FTPeek_Disconnect"));
        assertEquals("0", call("FTPeek_IsConnected"));
    }

    @Test
    void wrongSecretKey() throws IOException {
        assertEquals("", connect("wrong")); // S3 checks keys only with the first request
        // The first request shows the wrong key, failing with an error that mentions the
        // signature.
        assertEquals("ERROR", call("FTPeek_GetFileList"));
        assertTrue(call("FTPeek_LastError").contains("signature"), call("FTPeek_LastError"));
        assertEquals("", call("FTPeek_Disconnect"));
    }
}
