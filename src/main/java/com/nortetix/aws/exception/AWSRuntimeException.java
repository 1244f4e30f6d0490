package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.xml.DomUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * <P>Runtime exception type for higher level Amazon Web Services abstraction.</P>
 */
public class AWSRuntimeException extends RuntimeException {

    private String message; // Subclasses can modify this
    private final String type;
    private final String code;
    private final String requestId;
    private final Integer responseCode;
    private final Document parsedXml;

    public AWSRuntimeException(String errorMessage) {
        this(errorMessage, null);
    }

    public AWSRuntimeException(String errorMessage, Document parsedXml) {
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
    public AWSRuntimeException(int responseCode, @NotNull Document parsedXml, AwsRequest request) {
        Element xml = parsedXml.getDocumentElement();
        this.code = DomUtils.getRecursiveChildText(xml, "Code");
        this.type = DomUtils.getRecursiveChildText(xml, "Type");
        this.message = DomUtils.getRecursiveChildText(xml, "Message");
        this.requestId = DomUtils.getRecursiveChildText(xml, "RequestId");
        this.responseCode = responseCode;
        this.parsedXml = parsedXml;
    }

    public AWSRuntimeException(int responseCode, String code, String errorMessage, @Nullable Document parsedXml, AwsRequest request) {
        if (parsedXml == null) {
            this.type = null;
            this.requestId = null;
        } else {
            Element xml = parsedXml.getDocumentElement();
            this.type = DomUtils.getRecursiveChildText(xml, "Type");
            this.requestId = DomUtils.getRecursiveChildText(xml, "RequestId");
        }
        this.code = code;
        this.responseCode = responseCode;
        this.parsedXml = parsedXml;
        this.message = request.toString() + ": " + errorMessage;
    }

    public AWSRuntimeException(int responseCode, String code, AwsRequest request) {
        this(responseCode, code, null, request);
    }

    public AWSRuntimeException(int responseCode, String code, String errorMessage, AwsRequest request) {
        this.code = code;
        this.type = null;
        this.requestId = null;
        this.responseCode = responseCode;
        this.parsedXml = null;
        if (errorMessage == null) {
            this.message = "HTTP error code " + responseCode + " for request " + request.toString();
        } else {
            this.message = request.toString() + ": " + errorMessage;
        }
    }

    /**
     * If this is a transient exception, signal its caller that they may wish to retry whatever operation caused
     * this exception in the first place.
     *
     * @return True if the same operation should be retried, false if not
     */
    public boolean isRetry() {
        return false;
    }

    /**
     * Message property which typically contains the error message from AWS. For a plain AWSRuntimeException (not a
     * subclass) that holds an XML response from AWS, the XML response is returned instead.
     *
     * @return Message property, which typically contains the error message from AWS
     */
    @Override
    public String getMessage() {
        if (getClass() == AWSRuntimeException.class && parsedXml != null) {
            return getXmlResponse();
        }

        return message;
    }

    public String getMessagePlainText() {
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

        DOMImplementationLS domImplementation = (DOMImplementationLS)parsedXml.getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();

        return lsSerializer.writeToString(parsedXml);
    }

    public Document getParsedXml() {
        return parsedXml;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
