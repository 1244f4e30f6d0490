/*
 * Maps the OperationAborted error code to a runtime exception that reports itself as retryable.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class OperationAbortedException extends AWSRuntimeException {

    public OperationAbortedException(int httpStatus, Document parsedXml, AwsRequest request) {
        super(httpStatus, parsedXml, request);
    }

    /**
     * Returns true, so an aborted operation is marked retryable, as internal errors are.
     */
    @Override
    public boolean isRetry() {
        return true;
    }

    /**
     * Returns normally for any other error code, including null.
     */
    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("OperationAborted".equals(awsResult.getErrorCode())) {
            throw new OperationAbortedException(awsResult.getHttpStatusCode(),awsResult.getDocument(), request);
        }
    }
}
