/*
 * Captures a PermanentRedirect error together with the redirect target taken from the response's
 * location header, exposed through getLocation.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;

public class PermanentRedirectException extends AWSRuntimeException {

    private final String location;

    public PermanentRedirectException(int httpStatus, String location, Document parsedXml, AwsRequest request) {
        super(httpStatus, parsedXml, request);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        if ("PermanentRedirect".equals(awsResult.getErrorCode())) {
            // If the header is absent, getHeaderField yields null, so getLocation then returns
            // null.
            throw new PermanentRedirectException(awsResult.getHttpStatusCode(),
                    awsResult.getUrlConnection().getHeaderField("location"),
                    awsResult.getDocument(), request);
        }
    }
}
