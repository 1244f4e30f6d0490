/*
 * Maps an AWS reply with error code TooManyBuckets, meaning the account's bucket limit is reached,
 * to its own exception; other codes pass check unchanged.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class TooManyBucketsException extends AWSRuntimeException {

    public TooManyBucketsException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("TooManyBuckets".equals(awsResult.getErrorCode())) {
            throw new TooManyBucketsException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
