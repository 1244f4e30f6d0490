/*
 * Maps the NoSuchEntity error code to an exception built on AWSException, which, unlike the
 * runtime siblings, takes no request.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class NoSuchEntityException extends AWSException {

    public NoSuchEntityException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    /**
     * Returns normally unless the error code is exactly NoSuchEntity.
     */
    public static void check(AwsResult awsResult) throws NoSuchEntityException {
        if ("NoSuchEntity".equals(awsResult.getErrorCode())) {
            throw new NoSuchEntityException(awsResult.getHttpStatusCode(), awsResult.getDocument());
        }
    }
}
