/*
 * Turns AWS error replies with code ServiceUnavailable or SlowDown into one exception type that
 * reports itself as retryable.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class ServiceUnavailableException extends AWSRuntimeException {

    public ServiceUnavailableException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Always true, so code that consults isRetry treats both throttling and outage replies as
     * worth sending again.
     */
    @Override
    public boolean isRetry() {
        return true;
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("ServiceUnavailable".equals(awsResult.getErrorCode()) || "SlowDown".equals(awsResult.getErrorCode())) {
            throw new ServiceUnavailableException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
