package com.nortetix.aws;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SignerTest {

    /** The "GET Object" example of the AWS Signature Version 4 documentation for S3. */
    @Test
    void signsTheDocumentedExample() throws Exception {
        Signer signer = new Signer("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");
        HttpURLConnection conn = (HttpURLConnection) new URL("https://examplebucket.s3.amazonaws.com/test.txt").openConnection();
        conn.setRequestProperty("Range", "bytes=0-9");
        conn.setRequestProperty("x-amz-content-sha256", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
        conn.setRequestProperty("x-amz-date", "20130524T000000Z");

        Signer.SigningResult result = signer.createV4Signature(conn, Region.usEast1, "s3", Collections.emptyMap(), null, false, null);

        assertEquals("20130524/us-east-1/s3/aws4_request", result.credentialScope);
        assertEquals("host;range;x-amz-content-sha256;x-amz-date", result.signedHeaders);
        assertEquals("f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", result.signature);
    }
}
