/*
 * Maps the QueueAlreadyExists error code to an exception built on AWSException from the HTTP
 * status and the parsed response document.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class QueueAlreadyExistsException extends AWSException {

    public QueueAlreadyExistsException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    /**
     * Returns normally unless the error code is exactly QueueAlreadyExists.
     */
    public static void check(AwsResult awsResult) throws QueueAlreadyExistsException {
        if ("QueueAlreadyExists".equals(awsResult.getErrorCode())) {
            throw new QueueAlreadyExistsException(awsResult.getHttpStatusCode(), awsResult.getDocument());
        }
    }
}
