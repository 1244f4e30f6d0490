/*
 * Maps the ConditionalCheckFailed error code to a runtime exception holding the HTTP status, the
 * parsed response document and the request.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class ConditionalCheckFailedException extends AWSRuntimeException {

    public ConditionalCheckFailedException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns without effect unless the code is exactly ConditionalCheckFailed; the comparison is
     * case-sensitive.
     */
    public static void check(AwsResult awsResult, AwsRequest request) throws ConditionalCheckFailedException {
        if ("ConditionalCheckFailed".equals(awsResult.getErrorCode())) {
            throw new ConditionalCheckFailedException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
