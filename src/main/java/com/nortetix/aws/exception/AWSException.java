package com.nortetix.aws.exception;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <P>Exception type for higher level Amazon Web Services abstraction.</P>
 */
public class AWSException extends Exception {

    private String message; // Subclasses can modify this
    private final String type;
    private final String code;
    private final String requestId;
    private final Integer responseCode;
    private final Document parsedXml;

    public AWSException(String errorMessage) {
        this(errorMessage, null);
    }

    public AWSException(String errorMessage, Document parsedXml) {
        this.message = errorMessage;
        this.type = null;
        this.code = null;
        this.requestId = null;
        this.responseCode = null;
        this.parsedXml = parsedXml;
    }

    /**
     * Constructor which parses XML response from AWS and captures error code, type, message and requestId.
     *
     * @param responseCode The HTTP response code, possibly in the 40x or 50x range
     * @param parsedXml DOM representation of XML document returned by AWS
     */
    public AWSException(int responseCode, Document parsedXml) {
        Element xml = parsedXml.getDocumentElement();
        this.code = DomUtils.getRecursiveChildText(xml, "Code");
        this.type = DomUtils.getRecursiveChildText(xml, "Type");
        this.message = DomUtils.getRecursiveChildText(xml, "Message");
        this.requestId = DomUtils.getRecursiveChildText(xml, "RequestId");
        this.responseCode = responseCode;
        this.parsedXml = parsedXml;
    }

    /**
     * If this is a transient exception, signal its caller that they may wish to retry whatever operation caused
     * this exception in the first place.
     *
     * @return True if the same operation should be retried, false if not
     */
    public boolean shouldRetry() {
        return false;
    }

    /**
     * Message property which typically contains the error message from AWS. For a plain AWSException (not a subclass)
     * that holds an XML response from AWS, the XML response is returned instead.
     *
     * @return Message property, which typically contains the error message from AWS
     */
    @Override
    public String getMessage() {
        if (this.getClass() == AWSException.class && parsedXml != null) {
            return getXmlResponse();
        }

        return this.message;
    }

    /**
     * Use this method when you really need to set Message explicitly. Please don't use this method unless there is
     * no alternative.
     *
     * @param message Message text to set explicitly
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return AWS API-specific type code
     */
    public String getType() {
        return type;
    }

    /**
     * @return AWS API-specific error code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return AWS API-specific request ID which can be very useful for AWS support people to investigate issues
     */
    public String getRequestId() {
        return requestId;
    }

    public String getXmlResponse() {
        if (parsedXml == null) {
            return null;
        }

        return DomUtils.dumpXml(parsedXml, null);
    }

    public int getResponseCode() {
        return responseCode;
    }
}
