/*
 * Turns a result with error code InternalError into a retryable runtime exception. It logs the
 * dumped response XML together with the exception at WARNING before throwing.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.xml.DomUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class AwsInternalException extends AWSRuntimeException {

    private static final Logger log = Logger.getLogger(AwsInternalException.class.getName());

    public AwsInternalException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * Returns true, marking internal errors as retryable, unlike the throttling exception.
     */
    @Override
    public boolean isRetry() {
        return true;
    }

    public static void check(AwsResult awsResult, AwsRequest request) throws AwsInternalException {
        if ("InternalError".equals(awsResult.getErrorCode())) {
            AwsInternalException internalException = new AwsInternalException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
            // The exception is created before logging so the log record carries its stack trace
            // alongside the dumped document.
            log.log(Level.WARNING, "Internal Error XML result: " + DomUtils.dumpXml(awsResult.getDocument(), null), internalException);
            throw internalException;
        }
    }
}
