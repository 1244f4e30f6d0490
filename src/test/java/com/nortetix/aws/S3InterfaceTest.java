package com.nortetix.aws;

import com.enterprisedt.net.ftp.FTPTransferType;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.NoSuchKeyException;
import com.nortetix.aws.exception.SignatureDoesNotMatchException;
import com.nortetix.ftpeek.S3Interface;
import com.nortetix.ftpeek.S3TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** S3Interface against a local s3proxy, through the com.nortetix.aws requests. */
class S3InterfaceTest {
    private static S3TestServer server;
    private static int bucketCount;

    @BeforeAll
    static void startServer() throws Exception {
        server = S3TestServer.get();
    }

    /** A connected S3Interface on a new, empty bucket. */
    private static S3Interface connect() throws Exception {
        String bucket = "s3-interface-test-" + ++bucketCount;
        server.createBucket(bucket);
        S3Interface s3 = new S3Interface();
        s3.connect("us-east-1/" + bucket, server.accessKey, server.secretKey);
        return s3;
    }

    private static void upload(S3Interface s3, String path, byte[] data) throws Exception {
        s3.uploadFile(path, new ByteArrayInputStream(data), data.length, FTPTransferType.BINARY, false);
    }

    private static byte[] download(S3Interface s3, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s3.downloadFile(out, path, FTPTransferType.BINARY, false);
        return out.toByteArray();
    }

    private static Set<String> list(S3Interface s3, String dir) throws Exception {
        return new TreeSet<>(Arrays.asList(s3.getFileList(dir)));
    }

    @Test
    void uploadListAndDownload() throws Exception {
        S3Interface s3 = connect();
        byte[] text = "Grüße, 世界".getBytes(StandardCharsets.UTF_8);
        byte[] big = new byte[300 * 1024];    // sent in three signed chunks
        new Random(1).nextBytes(big);
        upload(s3, "text.txt", text);
        upload(s3, "empty.txt", new byte[0]);
        upload(s3, "dir/big.bin", big);

        assertEquals(Set.of("text.txt", "empty.txt", "dir/"), list(s3, ""));
        assertEquals(Set.of("big.bin"), list(s3, "/dir"));
        assertArrayEquals(text, download(s3, "text.txt"));
        assertArrayEquals(new byte[0], download(s3, "empty.txt"));
        assertArrayEquals(big, download(s3, "/dir/big.bin"));

        boolean[] closed = {false};
        s3.downloadFile(new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        }, "text.txt", FTPTransferType.BINARY, false);
        assertFalse(closed[0], "the caller's stream is the caller's to close");
    }

    @Test
    void sizeDateAndExists() throws Exception {
        S3Interface s3 = connect();
        upload(s3, "dir/a.txt", new byte[42]);
        assertEquals(42, s3.getSize("dir/a.txt"));    // HEAD request
        assertTrue(Math.abs(s3.getModDate("dir/a.txt").getTime() - System.currentTimeMillis()) < 60_000);
        s3.getFileList("dir");
        assertEquals(42, s3.getSize("a.txt"));        // from the listing
        assertTrue(s3.exists("dir/a.txt"));
        assertFalse(s3.exists("dir/missing.txt"));
    }

    @Test
    void renameToNameNeedingEncoding() throws Exception {
        S3Interface s3 = connect();
        upload(s3, "ä b+c.txt", "data".getBytes(StandardCharsets.US_ASCII));
        s3.rename("ä b+c.txt", "sub/ö d+e.txt");
        assertEquals(Set.of("sub/"), list(s3, ""));
        assertArrayEquals("data".getBytes(StandardCharsets.US_ASCII), download(s3, "sub/ö d+e.txt"));
    }

    @Test
    void wildcardDeleteAndRecursiveDeleteDir() throws Exception {
        S3Interface s3 = connect();
        for (String name : new String[] {"w/a1.log", "w/a2.LOG", "w/b.log", "w/a.txt", "d/x", "d/e/y"}) {
            upload(s3, name, new byte[1]);
        }
        s3.deleteFile("w/a*.log", true);
        assertEquals(Set.of("b.log", "a.txt"), list(s3, "w"));
        s3.deleteFile("w/b.log", false);
        assertEquals(Set.of("a.txt"), list(s3, "w"));
        s3.deleteDir("d", true);
        assertEquals(Set.of("w/"), list(s3, ""));
    }

    @Test
    void changeDir() throws Exception {
        S3Interface s3 = connect();
        upload(s3, "top.txt", new byte[1]);
        upload(s3, "a/b/c.txt", new byte[1]);
        s3.changeDir("a");
        s3.changeDir("b");
        assertEquals("a/b/", s3.getCurrentDir());
        assertEquals(Set.of("c.txt"), list(s3, ""));
        s3.changeDirUp();
        assertEquals(Set.of("b/"), list(s3, ""));
        s3.changeDir("/");
        assertEquals("/", s3.getCurrentDir());
        assertEquals(Set.of("top.txt", "a/"), list(s3, ""));
    }

    @Test
    void serverErrorsKeepTheirMeaning() throws Exception {
        connect();
        S3Interface wrongSecret = new S3Interface();
        wrongSecret.connect("us-east-1/s3-interface-test-" + bucketCount, server.accessKey, "wrong");
        SignatureDoesNotMatchException e = assertThrows(SignatureDoesNotMatchException.class, wrongSecret::getFileList);
        assertTrue(e.getMessage().contains("signature"), e.getMessage());
        assertThrows(IOException.class, () -> upload(wrongSecret, "x.txt", new byte[3]));

        S3Interface noBucket = new S3Interface();
        noBucket.connect("us-east-1/no-such-bucket", server.accessKey, server.secretKey);
        AWSRuntimeException e2 = assertThrows(AWSRuntimeException.class, noBucket::getFileList);
        assertFalse(e2 instanceof NoSuchKeyException);
        assertEquals("NoSuchBucket", e2.getCode());
    }
}
