/*
 * Classifies a failed result as access denied and throws it after logging the signer's access key
 * at FINE level. An AccessDenied error code always wins. Otherwise any HTTP 403 is examined. An
 * XML message mentioning an expired signature gives a clock-mismatch exception, and a JSON error
 * keeps its raw body as the message. Anything else falls back to an exception built from the
 * request path. Results that meet neither condition return without a throw or a log entry.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

public class AccessDeniedException extends AWSRuntimeException {

    private static final Logger log = Logger.getLogger(AccessDeniedException.class.getName());

    public AccessDeniedException(int responseCode, Document parsedXml, AwsRequest request) {
        super(responseCode, parsedXml, request);
    }

    /**
     * The key argument is not stored; the status is fixed at 403 and the code at AccessDenied,
     * whatever the response held.
     */
    public AccessDeniedException(String key, Document parsedXml, AwsRequest request) {
        super(403, "AccessDenied", null, parsedXml, request);
    }

    /**
     * Private, so only check builds this JSON variant, carrying the raw response body as its
     * message with code AccessDeniedException.
     */
    private AccessDeniedException(int responseCode, String jsonErrorMessage, AwsRequest request) {
        super(responseCode, "AccessDeniedException", jsonErrorMessage, request);
    }

    public static void check(@NotNull AwsResult awsResult, AwsRequest request) {
        AWSRuntimeException exception = null;

        if ("AccessDenied".equals(awsResult.getErrorCode())) {
            exception = new AccessDeniedException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
        } else if (awsResult.getHttpStatusCode() == 403) {
            // Read up front for the fallback branch below; the path comes from the connection's
            // URL, not from the response.
            String file = awsResult.getUrlConnection().getURL().getFile();

            // Signature could have expired due to a server clock mismatch, so check for that here
            // and give a meaningful exception message to the client in that case
            if (awsResult.getErrorStyle() == ResponseStyle.xml && awsResult.getDocument() != null) {
                String message = DomUtils.getRecursiveChildText(awsResult.getDocument().getDocumentElement(), "Message");
                // Lowercasing makes the match case-insensitive, so a message containing 'Signature
                // Expired' also matches.
                if (message != null && message.toLowerCase().contains("signature expired")) {
                    exception = new ServerClockMismatchException(awsResult.getHttpStatusCode(), awsResult.getDocument(), request);
                }
            }

            // Skipped when the clock-mismatch branch already built an exception, so the XML check
            // takes priority over the JSON one.
            if (exception == null && awsResult.getErrorStyle() == ResponseStyle.json && awsResult.getResponseAsString() != null) {
                exception = new AccessDeniedException(awsResult.getHttpStatusCode(), awsResult.getResponseAsString(), request);
            }

            if (exception == null) {
                // Strips the leading slash from the URL path, e.g. '/bucket/key' becomes
                // 'bucket/key'; an empty path gives an empty key.
                exception = new AccessDeniedException(
                        StringUtils.isEmpty(file) ? "" : file.substring(1), awsResult.getDocument(),
                        request);
            }
        }

        if (exception != null) {
            String accessKey;
            // Requests without a signer are logged with a placeholder in place of an access key.
            if (request.getSigner() == null) {
                accessKey = "<No signer>";
            } else {
                accessKey = request.getSigner().getAccessKey();
            }
            log.log(Level.FINE, "AccessDeniedException for access key '" + accessKey + "'. Error code: " + awsResult.getErrorCode() + "; Response from AWS:\n" + exception.getMessage());

            throw exception;
        }
    }
}
