/*
 * Creates a bucket. Optional header setters are chained before call, which sends with retry and
 * validates the result. For any region other than usEast1 the PUT carries a
 * CreateBucketConfiguration body naming the region code. For usEast1 it is sent with no body.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class PutBucketRequest extends S3BucketRequest {

    public PutBucketRequest(Signer signer, String bucketName, boolean ssl) {
        super(signer, ssl, bucketName, null);
    }

    /**
     * Headers queued here only reach the connection when openConnection runs, so setters must be
     * called before call.
     */
    public PutBucketRequest setAclName(String aclName) {
        setRequestProperty("x-amz-acl", aclName);
        return this;
    }

    public PutBucketRequest setBucketLocation(String bucketLocation) {
        setRequestProperty("LocationConstraint", bucketLocation);
        return this;
    }

    public void call() throws IOException, BucketAlreadyOwnedByYouException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(String payload) throws IOException {
        HttpURLConnection urlConn;
        if (getRegion() == Region.usEast1) {
            // this region is created without a location constraint body
            urlConn = openConnection("PUT", null);
        } else {
            String regionCode = getRegion().code;
            String xml = "<CreateBucketConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><LocationConstraint>" + regionCode + "</LocationConstraint></CreateBucketConfiguration >";
            urlConn = openConnection("PUT", xml.getBytes(StandardCharsets.UTF_8));
            // Output must be enabled before the body is written. The bytes handed to
            // openConnection equal the posted text, so the signed content hash matches what is
            // sent.
            urlConn.setDoOutput(true);
            IOUtils.postDataToUrlConnection(xml, urlConn);
        }
        return new AwsResult(urlConn, ResponseStyle.none, ResponseStyle.xml, this).download();
    }
}
