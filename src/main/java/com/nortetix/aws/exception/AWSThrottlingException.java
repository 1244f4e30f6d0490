/*
 * Turns a result whose error code is Throttling or RequestLimitExceeded into a runtime exception
 * that reports itself as not retryable.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class AWSThrottlingException extends AWSRuntimeException {

    public AWSThrottlingException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns false, unlike the internal-error and aborted-operation exceptions, which return
     * true.
     */
    @Override
    public boolean isRetry() {
        return false;
    }

    /**
     * Returns normally when the error code matches neither value; a null code matches neither.
     */
    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("Throttling".equals(awsResult.getErrorCode())
                || "RequestLimitExceeded".equals(awsResult.getErrorCode())) {
            throw new AWSThrottlingException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
