/*
 * Maps the BucketAlreadyOwnedByYou error code to a runtime exception carrying the HTTP status, the
 * parsed response document and the originating request.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class BucketAlreadyOwnedByYouException extends AWSRuntimeException {

    public BucketAlreadyOwnedByYouException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns normally for any other error code, including null.
     */
    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("BucketAlreadyOwnedByYou".equals(awsResult.getErrorCode())) {
            throw new BucketAlreadyOwnedByYouException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
