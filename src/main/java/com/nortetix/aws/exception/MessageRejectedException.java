/*
 * Turns a MessageRejected result into an SES exception. When the response's only Message element
 * says the address is not verified, the exception gets a clearer message naming the source;
 * otherwise it is built from the status code.
 */
package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MessageRejectedException extends SESException {

    public MessageRejectedException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    public MessageRejectedException(String errorMessage, Document parsedXml) {
        super(errorMessage, parsedXml);
    }

    /**
     * source appears only in the unverified-address message, e.g. a source of x gives "Email
     * address is not verified: 'x'".
     */
    public static void check(AwsResult awsResult, String source) throws MessageRejectedException {
        if ("MessageRejected".equals(awsResult.getErrorCode())) {
            // Searches the whole document for Message elements at any depth, not just children of
            // the root.
            NodeList messages = awsResult.getDocument().getElementsByTagName("Message");

            String unverifiedMessage = "Email address is not verified.";
            // Needs exactly one Message element with exactly that text; two elements or extra
            // wording fall back to the status-code form.
            if (messages.getLength() == 1 && unverifiedMessage.equals(messages.item(0).getTextContent())) {
                throw new MessageRejectedException("Email address is not verified: '" + source + "'", awsResult.getDocument());
            } else {
                throw new MessageRejectedException(awsResult.getHttpStatusCode(), awsResult.getDocument());
            }
        }
    }
}
