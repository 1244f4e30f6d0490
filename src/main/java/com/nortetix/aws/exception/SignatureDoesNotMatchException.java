/*
 * Maps an AWS reply with error code SignatureDoesNotMatch, where the service rejected the request
 * signature, to its own exception; check does nothing for other codes.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class SignatureDoesNotMatchException extends AWSRuntimeException {

    public SignatureDoesNotMatchException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("SignatureDoesNotMatch".equals(awsResult.getErrorCode())) {
            throw new SignatureDoesNotMatchException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
