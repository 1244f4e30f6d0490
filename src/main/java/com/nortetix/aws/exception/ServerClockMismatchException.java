/*
 * Turns an AWS error reply whose code is RequestTimeTooSkewed into its own exception type, so
 * callers can tell a clock problem from other failures.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class ServerClockMismatchException extends AWSRuntimeException {

    public ServerClockMismatchException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Any other code, null included, returns without throwing, because the literal is compared
     * against the code.
     */
    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("RequestTimeTooSkewed".equals(awsResult.getErrorCode())) {
            throw new ServerClockMismatchException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
