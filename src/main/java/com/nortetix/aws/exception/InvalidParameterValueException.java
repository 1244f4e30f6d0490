/*
 * Maps the InvalidParameterValue error code to a runtime exception holding the HTTP status, the
 * parsed response document and the request.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class InvalidParameterValueException extends AWSRuntimeException {

    public InvalidParameterValueException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns without effect for any other code; the match is exact and case-sensitive.
     */
    public static void check(AwsResult awsResult, AwsRequest request) throws InvalidParameterValueException {
        if ("InvalidParameterValue".equals(awsResult.getErrorCode())) {
            throw new InvalidParameterValueException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
