/*
 * Maps the QueryTimeout error code to an exception built on AWSException from the HTTP status and
 * the parsed response document.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class QueryTimeoutException extends AWSException {

    public QueryTimeoutException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    /**
     * Returns normally unless the error code is exactly QueryTimeout.
     */
    public static void check(AwsResult awsResult) throws QueryTimeoutException {
        if ("QueryTimeout".equals(awsResult.getErrorCode())) {
            throw new QueryTimeoutException(awsResult.getHttpStatusCode(), awsResult.getDocument());
        }
    }
}
