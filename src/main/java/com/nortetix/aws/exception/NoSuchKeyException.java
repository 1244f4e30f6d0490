/*
 * Raises a runtime exception naming the missing key. The key comes either from a NoSuchKey error
 * document or, for a bare 404 with no document, from the request URL path.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.xml.DomUtils;

import org.w3c.dom.Document;

public class NoSuchKeyException extends AWSRuntimeException {

    private final String key;

    public NoSuchKeyException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
        
        // Reads the Key child of the error document's root, so this constructor needs a non-null
        // document.
        key = DomUtils.getChildText(parsedXml.getDocumentElement(), "Key");
    }

    public NoSuchKeyException(String key, AwsRequest request) {
        // Uses a fixed status of 404 and code NoSuchKey because no response document supplies
        // them.
        super(404, "NoSuchKey", request);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static void check(AwsResult awsResult, AwsRequest request) {
        // If there is no XML document in the response, and the code is 404, assume we're looking at a filesystem-based
        // failure
        if (!"NoSuchKey".equals(awsResult.getErrorCode())) {
            if (awsResult.getDocument() == null && awsResult.getHttpStatusCode() == 404) {
                // The key is the URL path without its leading slash, e.g. '/bucket/a.txt' gives
                // 'bucket/a.txt'.
                throw new NoSuchKeyException(awsResult.getUrlConnection().getURL().getFile().substring(1), request);
            }
            return;
        }
        // Reached only when the code is NoSuchKey, so the document-based constructor takes the key
        // from the response.
        throw new NoSuchKeyException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
    }
}
