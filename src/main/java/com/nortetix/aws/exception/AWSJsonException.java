/*
 * Wraps a JSON error message as an AWS runtime exception, passing no error code to the parent.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;

public class AWSJsonException extends AWSRuntimeException {

    public AWSJsonException(int responseCode, String errorMessage, AwsRequest request) {
        super(responseCode, null, errorMessage, request);
    }
}
