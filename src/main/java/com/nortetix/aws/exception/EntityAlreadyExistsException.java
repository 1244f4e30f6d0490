/*
 * Folds three duplicate-resource error codes into one runtime exception, so callers handle an
 * existing entity, group or permission the same way.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class EntityAlreadyExistsException extends AWSRuntimeException {

    public EntityAlreadyExistsException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        // The code is read once and compared against each of the three spellings; a null code
        // matches none and the method returns.
        String errorCode = awsResult.getErrorCode();
        if ("EntityAlreadyExists".equals(errorCode)
                || "InvalidGroup.Duplicate".equals(errorCode)
                || "InvalidPermission.Duplicate".equals(errorCode)) {
            throw new EntityAlreadyExistsException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        }
    }
}
