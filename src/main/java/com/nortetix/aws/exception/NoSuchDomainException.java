/*
 * Maps the NoSuchDomain error code to a runtime exception holding the HTTP status, the parsed
 * response document and the request.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class NoSuchDomainException extends AWSRuntimeException {

    public NoSuchDomainException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns normally for any other error code, including null.
     */
    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("NoSuchDomain".equals(awsResult.getErrorCode())) {
            throw new NoSuchDomainException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
