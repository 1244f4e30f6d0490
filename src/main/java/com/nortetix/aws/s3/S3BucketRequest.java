/*
 * Base for requests addressed to one bucket. Subclasses queue headers with setRequestProperty.
 * openConnection then builds the regional URL, applies those headers, adds the payload SHA-256 and
 * signs the connection with Signature V4 for the s3 service. Headers must therefore be final
 * before openConnection is called.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.security.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

abstract class S3BucketRequest<T extends S3BucketRequest<T>> extends S3Request<T> {
    /**
     * Insertion-ordered, and a repeated key replaces the earlier value.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private final boolean ssl;
    private final String bucketName;
    private final String action;

    public S3BucketRequest(Signer signer, boolean ssl, String bucketName, @Nullable String action) {
        super(signer);
        this.ssl = ssl;
        this.bucketName = bucketName;
        this.action = action;
    }

    @Override
    protected T setRequestProperty(String key, String value) {
        requestHeaders.put(key, value);
        return (T) this;
    }

    @Override
    protected HttpURLConnection openConnection(String method, @Nullable byte[] payload) throws IOException {
        // usEast1 maps to host s3-external-1.amazonaws.com, and other regions become
        // s3-<code>.amazonaws.com. The path is /bucketName, or /bucketName?action when action is
        // set.
        String regionCodeS3 = (getRegion() == Region.usEast1) ? "external-1" : getRegion().code;
        URL url = s3Url(ssl, "s3-" + regionCodeS3 + ".amazonaws.com", "/" + bucketName + (action == null ? "" : "?" + action));
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setUseCaches(false);
        urlConn.setRequestMethod(method);
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            urlConn.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // A null payload is hashed as zero bytes. This header is added before signing so the
        // signature covers it.
        urlConn.addRequestProperty("x-amz-content-sha256", EncryptionUtils.toHex(EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(payload == null ? new byte[0] : payload))));
        getSigner().signRequestV4(urlConn, getRegion(), "s3", payload);
        return urlConn;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getBucketName() {
        return bucketName;
    }

}
