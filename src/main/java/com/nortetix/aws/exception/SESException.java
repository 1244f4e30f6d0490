package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;
import com.nortetix.xml.DomUtils;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SESException extends AWSException {

    private String type;        // Overrides the one in AwsException and isn't set for this class
    private String code;        // Overrides the one in AwsException and isn't set for this class

    public SESException(int responseCode, Document parsedXml) {
        super(responseCode, parsedXml);
    }

    public SESException(String errorMessage, Document parsedXml) {
        super(errorMessage, parsedXml);
    }

    public SESException(String errorMessage, String type, String code, Document parsedXml) {
        super(errorMessage, parsedXml);
        this.type = type;
        this.code = code;

    }

    public static void check(AwsResult awsResult) throws SESException {
        // Throw if an ErrorResponse document element was returned, carrying the message, type and code from its Error
        Iterator<Element> errors = DomUtils.getChildElements(awsResult.getDocument(), "ErrorResponse").iterator();

        if (errors.hasNext()) {
            Element errorResponse = errors.next();
            Element error = (Element) DomUtils.getChildElements(errorResponse, "Error").iterator().next();
            throw new SESException(
                    DomUtils.getChildText(error, "Message"),
                    DomUtils.getChildText(error, "Type"),
                    DomUtils.getChildText(error, "Code"),
                    awsResult.getDocument()
            );
        }
    }

    /*
     * AwsException overrides
     */

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getCode() {
        return code;
    }


    @Override
    public String toString() {
        return "SESException{" +
                "type='" + type + '\'' +
                ", code='" + code + '\'' +
                "} " + super.toString();
    }
}
