package com.nortetix.ftpeek;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.s3.PutBucketRequest;

import java.net.URI;
import java.util.UUID;

import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;

/**
 * A local S3 server for tests: s3proxy on a free localhost port, in-memory store, AWS v4 signatures checked with an
 * identity and credential made here. One per JVM, because the S3 request classes read the endpoint property
 * (com.nortetix.aws.s3.endpoint) once, when they load; {@link #get()} sets it before that.
 */
public class S3TestServer {
    private static S3TestServer instance;

    public final String accessKey = "test-" + UUID.randomUUID().toString().substring(0, 8);
    public final String secretKey = UUID.randomUUID().toString();
    public final String endpoint;

    private S3TestServer() throws Exception {
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(new TransientNio2BlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V4, accessKey, secretKey)
                .build();
        proxy.start();
        endpoint = "http://127.0.0.1:" + proxy.getPort();
    }

    /** Starts the server on first use and points the S3 requests at it. */
    public static synchronized S3TestServer get() throws Exception {
        if (instance == null) {
            instance = new S3TestServer();
            System.setProperty("com.nortetix.aws.s3.endpoint", instance.endpoint);
        }
        return instance;
    }

    /** Creates a bucket through the program's own PutBucketRequest. */
    public void createBucket(String bucket) throws Exception {
        new PutBucketRequest(new Signer(accessKey, secretKey, Region.usEast1), bucket, false).call();
    }
}
