/*
 * Maps the queue-not-found error code to an exception built on AWSException from the HTTP status
 * and the parsed response document.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class QueueDoesNotExistException extends AWSException {

    public QueueDoesNotExistException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    public static void check(AwsResult awsResult) throws QueueDoesNotExistException {
        // Matches only the full service-prefixed code, so a bare NonExistentQueue code would not
        // match.
        if ("AWS.SimpleQueueService.NonExistentQueue".equals(awsResult.getErrorCode())) {
            throw new QueueDoesNotExistException(awsResult.getHttpStatusCode(), awsResult.getDocument());
        }
    }
}
