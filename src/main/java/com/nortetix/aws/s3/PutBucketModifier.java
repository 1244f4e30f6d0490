/*
 * Sends a PUT with a caller-supplied XML body to a bucket, optionally targeting the sub-resource
 * named by action. call sends with retry and passes the result to validate.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;
import com.nortetix.security.EncryptionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.Nullable;

public class PutBucketModifier extends S3BucketRequest {
    private String xmlPayload;

    public PutBucketModifier(Signer signer, boolean ssl, String bucketName, @Nullable String action, String xmlPayload) {
        super(signer, ssl, bucketName, action);
        this.xmlPayload = xmlPayload;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(String payload) throws IOException {
        // Content-MD5 has to be queued before openConnection, which copies the queued headers into
        // the connection and then signs. The digest is Base64 of the raw MD5 bytes.
        byte[] hash = EncryptionUtils.md5digestForString(xmlPayload);
        setRequestProperty("Content-MD5", Base64.getEncoder().encodeToString(hash));
        // These UTF-8 bytes feed the payload hash and signature, and the same text is then written
        // as the body.
        HttpURLConnection urlConn = openConnection("PUT", xmlPayload.getBytes(StandardCharsets.UTF_8));
        IOUtils.postDataToUrlConnection(xmlPayload, urlConn);
        return new AwsResult(urlConn, ResponseStyle.none, this).download();
    }
}
