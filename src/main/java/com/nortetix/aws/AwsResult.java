/*
 * Wraps an HttpURLConnection and turns its reply into a result object. download reads the status
 * code, then parses the body, reads it as text or leaves the stream open, depending on the success
 * or error ResponseStyle. On an HTTP failure it reads the error stream, derives an error code and
 * runs a chain of exception checks. Whatever AWSRuntimeException the chain raises is stored rather
 * than thrown, so callers must call validate to surface it. The getters then convert lazily
 * between the stored forms: stream to string, string to document, document to string. The call
 * order is construct, download or downloadInterruptibly, validate, then read.
 */
package com.nortetix.aws;

import com.nortetix.aws.exception.AWSJsonException;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.exception.AwsInternalException;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;
import com.nortetix.aws.exception.EntityAlreadyExistsException;
import com.nortetix.aws.exception.InvalidParameterValueException;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.aws.exception.NoSuchKeyException;
import com.nortetix.aws.exception.OperationAbortedException;
import com.nortetix.aws.exception.PermanentRedirectException;
import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.aws.exception.ServiceUnavailableException;
import com.nortetix.aws.exception.SignatureDoesNotMatchException;
import com.nortetix.aws.exception.TooManyBucketsException;
import com.nortetix.io.IOUtils;
import com.nortetix.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AwsResult
{
    private static final Logger log = Logger.getLogger(AwsResult.class.getName());

    /**
     * Built once when the class loads and shared by every parse; each parse takes its own
     * DocumentBuilder from it.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();

    private final HttpURLConnection urlConnection;
    private final ResponseStyle responseStyle;
    private final ResponseStyle errorStyle;
    private final AwsRequest request;

    /**
     * State filled in by download; responseStream holds an unread body only when download left it
     * unconsumed, as in the raw success style.
     */
    private InputStream responseStream;
    private long responseLength;
    private Document xmlDocument;
    private String responseAsString;
    private int httpStatusCode;
    private String errorCode;
    private AWSRuntimeException awsRuntimeException;

    /** Builds a parser factory that refuses DOCTYPE declarations and external entities. */
    private static DocumentBuilderFactory createDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            // If the parser rejects this feature, the failure is logged and the factory is still
            // returned, with only entity expansion turned off below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            log.log(Level.WARNING, "Could not disable DOCTYPE declarations for XML parsing", e);
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    public AwsResult(HttpURLConnection connection, ResponseStyle responseStyle, AwsRequest request) throws IOException
    {
        // A none success style still captures error bodies by reading them as raw text; every
        // other style is used for both success and errors.
        this(connection, responseStyle, responseStyle == ResponseStyle.none ? ResponseStyle.raw : responseStyle, request);
    }

    public AwsResult(HttpURLConnection connection, ResponseStyle responseStyle, ResponseStyle errorStyle, AwsRequest request)
            throws IOException {
        urlConnection = connection;
        this.responseStyle = responseStyle;
        this.errorStyle = errorStyle;
        this.request = request;
    }

    /**
     * Opens the connection through IOUtils so the wait can be interrupted, then continues with the
     * normal download path.
     */
    public AwsResult downloadInterruptibly() throws InterruptedException, IOException
    {
        IOUtils.openConnectionInterruptibly(urlConnection);
        return download();
    }
    
    public AwsResult download() throws IOException
    {
        if (AwsRequest.isDebugMode())
            log.info("AWS " + urlConnection.getRequestMethod() + " request to " + urlConnection.getURL().toString());

        // getResponseCode sends the request if needed and blocks until the headers arrive; -1
        // means no valid HTTP status could be read.
        httpStatusCode = urlConnection.getResponseCode();
        if (httpStatusCode == -1)
        {
            log.warning("Received a -1 httpStatusCode; this indicates that something went very wrong with the " +
                    "request.");
        }

        try
        {
            try
            {
                // HttpURLConnection throws IOException here for error statuses such as 403 or 500,
                // which is what routes control into the error branch below.
                responseStream = urlConnection.getInputStream();
                responseLength = urlConnection.getContentLengthLong();
                // Cleared so a successful read leaves no error code or stored exception behind.
                errorCode = null;
                awsRuntimeException = null;

                if (responseStyle == ResponseStyle.xml)
                {
                    try
                    {
                        // parseXmlResponse closes the stream itself; the finally block nulls the
                        // field so no getter later reads a consumed stream.
                        xmlDocument = parseXmlResponse(responseStream);
                    }
                    catch (SAXException e)
                    {
                        // An unparsable success body becomes an unchecked exception, which the
                        // outer catch logs in debug mode before rethrowing.
                        throw new RuntimeException("Invalid XML response received from AWS", e);
                    }
                    finally
                    {
                        responseStream.close();
                        responseStream = null;
                    }
                    this.responseAsString = null;
                }
                else if (responseStyle == ResponseStyle.json)
                {
                    xmlDocument = null;
                    try
                    {
                        // JSON bodies are read fully into responseAsString, so getResponseAsString
                        // and getResponseStream work from the text afterwards.
                        responseAsString = IOUtils.inputStreamAsString(responseStream);
                    }
                    finally
                    {
                        responseStream.close();
                        responseStream = null;
                    }
                }
                else if (responseStyle == ResponseStyle.raw)
                {
                    // Raw mode leaves responseStream open for the caller; responseLength is -1
                    // when the server sent no content length.
                    xmlDocument = null;
                    responseAsString = null;
                }
            }
            catch (IOException e)
            {
                responseLength = urlConnection.getContentLengthLong();
                try
                {
                    // getErrorStream can yield null when the server sent no error body; any
                    // exception is treated the same way.
                    responseStream = urlConnection.getErrorStream();
                }
                catch (Exception e2)
                {
                    responseStream = null;
                }
                URL failedUrl = urlConnection.getURL();

                if (responseStream == null)
                {
                    xmlDocument = null;
                    // With no body, the status itself becomes the error code, so a bodiless 503
                    // gives "503".
                    this.errorCode = String.valueOf(httpStatusCode);
                    responseAsString = null;
                }
                else
                {
                    if (errorStyle == ResponseStyle.xml)
                    {
                        // The body is buffered once so its text survives for messages and getters
                        // while a fresh in-memory stream feeds the parser.
                        byte[] bytes = IOUtils.inputStreamAsBytes(responseStream);
                        responseAsString = new String(bytes, StandardCharsets.UTF_8);
                        responseStream = new ByteArrayInputStream(bytes);

                        try
                        {
                            xmlDocument = parseXmlResponse(responseStream);
                            Element xmlRoot = xmlDocument.getDocumentElement();
                            // The error code is taken from the Code element of the XML error body.
                            errorCode = DomUtils.getRecursiveChildText(xmlRoot, "Code");
                        }
                        catch (SAXException ex)
                        {
                            // An empty body and a malformed one get separate messages; both throw
                            // IOException, skipping the check chain.
                            if (bytes.length == 0)
                            {
                                throw new IOException("This URL request failed:" + failedUrl + " with a " + httpStatusCode +
                                        " response code. In addition, An XML error was was expected but it was empty.");
                            }
                            throw new IOException("This URL request failed:" + failedUrl + " with a " + httpStatusCode +
                                    " response code. A SAX parsing exception occurred while trying to parse this error " +
                                    "message: " + new String(bytes, StandardCharsets.UTF_8));
                        }
                        // Cleared so later getters rebuild from responseAsString instead of a
                        // consumed stream.
                        responseStream.close();
                        responseStream = null;
                    }
                    else if (errorStyle == ResponseStyle.json || errorStyle == ResponseStyle.raw)
                    {
                        xmlDocument = null;
                        responseAsString = IOUtils.inputStreamAsString(responseStream);
                        // For JSON and raw errors the whole body text serves as the error code
                        // that the checks below inspect.
                        errorCode = responseAsString;
                        responseStream.close();
                        responseStream = null;
                    }
                }
                // A -1 status is always logged with the request, even outside debug mode.
                if (AwsRequest.isDebugMode() || httpStatusCode == -1)
                {
                    log.warning("Failed URL: " + failedUrl + "\nRequest: " + request.toString());
                }
                try
                {
                    // The checks run in sequence against this result; the first one that throws
                    // ends the chain, so earlier checks take precedence.
                    SignatureDoesNotMatchException.check(this, request);
                    AWSThrottlingException.check(this, request);
                    ServerClockMismatchException.check(this, request);
                    NoSuchKeyException.check(this, request);
                    ServiceUnavailableException.check(this, request);
                    PermanentRedirectException.check(this, request);
                    OperationAbortedException.check(this, request);
                    AwsInternalException.check(this, request);
                    EntityAlreadyExistsException.check(this, request);
                    NoSuchDomainException.check(this, request);
                    AccessDeniedException.check(this, request);
                    TooManyBucketsException.check(this, request);
                    BucketAlreadyOwnedByYouException.check(this, request);
                    InvalidParameterValueException.check(this, request);
                    

                    // Reached only when no specific check threw: a parsed XML document, JSON text,
                    // or the status with the error code and text becomes the generic exception.
                    if (errorStyle == ResponseStyle.xml && xmlDocument != null)
                    {
                        throw new AWSRuntimeException(httpStatusCode, xmlDocument, request);
                    }
                    else if (errorStyle == ResponseStyle.json)
                    {
                        throw new AWSJsonException(httpStatusCode, responseAsString, request);
                    }
                    throw new AWSRuntimeException(
                            httpStatusCode, this.errorCode, this.responseAsString, request);
                }
                catch (AWSRuntimeException e2)
                {
                    // Stored rather than thrown so download can return normally; validate rethrows
                    // it.
                    awsRuntimeException = e2;
                }
            }
        }
        catch (Throwable e)
        {
            if (AwsRequest.isDebugMode())
            {
                if (responseStream == null && responseAsString == null && xmlDocument == null)
                {
                    log.info("No response received");
                }
                else if (responseAsString != null)
                {
                    log.info("Response: " + responseAsString);
                }
                else if (xmlDocument != null)
                {
                    log.info("Response XML: " + DomUtils.dumpXml(xmlDocument, null));
                }
                else
                {
                    log.info("Received a raw stream with content-length: " + urlConnection.getContentLengthLong());
                }
            }
            throw e;
        }


        if (AwsRequest.isDebugMode())
        {
            if (responseStream == null && responseAsString == null && xmlDocument == null)
            {
                log.info("No response received");
            }
            else if (responseAsString != null)
            {
                log.info("Response: " + responseAsString);
            }
            else if (xmlDocument != null)
            {
                log.info("Response XML: " + DomUtils.dumpXml(xmlDocument, null));
            }
            else
            {
                log.info("Received a raw stream with content-length: " + urlConnection.getContentLengthLong());
            }
        }

        return this;
    }

    /**
     * When the stream supports mark, a 4096-byte mark is set so a SAX failure can try to rewind
     * it; the stream is closed in finally in every case.
     */
    public static Document parseXmlResponse(InputStream response) throws IOException, SAXException
    {
        try
        {
            if (response.markSupported())
            {
                response.mark(1024 * 4);
            }
            // Bytes are always decoded as UTF-8, whatever encoding the XML declares.
            return parseXmlResponse(new InputStreamReader(response, StandardCharsets.UTF_8));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            try
            {
                response.reset();
            }
            catch (IOException e3)
            {
               log.severe("Could not reset InputStream from Amazon; XML has been read and is not available");
            }
            throw e;
        }
        finally
        {
            response.close();
        }
    }

    public static Document parseXmlResponse(Reader response) throws SAXException, IOException
    {
        try
        {
            // A new builder is taken from the shared factory for each parse.
            DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            return documentBuilder.parse(new InputSource(response));
        }
        catch (IOException e)
        {
            // Read failures are rethrown with a fixed message and the original as the cause.
            String msg = "IOException while parsing XML error response from Amazon";
            log.log(Level.WARNING, msg);
            throw new IOException(msg, e);
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Closing the reader also closes any InputStream it wraps, so callers get back a
            // closed source.
            response.close();
        }
    }

    /**
     * Set by validate and used only to log a warning in getResponseStream.
     */
    private boolean didValidate = false;

    /**
     * Rethrows the failure stored by download, or returns this so calls can be chained.
     */
    public AwsResult validate() throws AWSRuntimeException
    {
        didValidate = true;
        if (awsRuntimeException != null)
        {
            throw awsRuntimeException;
        }
        else
        {
            return this;
        }
    }


    /**
     * If download consumed the stream, a new UTF-8 stream is built from the string form; the
     * result is null when no body was captured.
     */
    public InputStream getResponseStream(boolean ignoreValidation)
    {
        if (!ignoreValidation && !didValidate)
        {
            log.log(Level.WARNING, "Call to getResponseStream() without first calling validate()");
        }
        if (this.responseStream == null)
        {
            String stringValue = getResponseAsString();
            if (stringValue != null)
            {
                this.responseStream = new ByteArrayInputStream(stringValue.getBytes(StandardCharsets.UTF_8));
            }
        }
        return this.responseStream;
    }

    public InputStream getResponseStream()
    {
        return getResponseStream(false);
    }

    public Document getDocument()
    {
        // Parses lazily only when the error style is XML, for instance for a JSON error captured
        // as text; a parse failure is logged and null is returned.
        if (this.xmlDocument == null && errorStyle == ResponseStyle.xml)
        {
            String stringValue = getResponseAsString();
            if (stringValue != null)
            {
                try
                {
                    this.xmlDocument = parseXmlResponse(new StringReader(stringValue));
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING,"Response does not contain valid XML. Raw response: " +  stringValue);
                }
            }
        }
        return xmlDocument;
    }

    /**
     * The string is built lazily from whichever form is held: an unread stream is drained,
     * otherwise the document is serialized.
     */
    public String getResponseAsString()
    {
        if (this.responseAsString == null)
        {
            if (responseStream != null)
            {
                try
                {
                    responseAsString = IOUtils.inputStreamAsString(responseStream);
                }
                catch (IOException e)
                {
                    log.log(Level.WARNING, "Could not read any data from response stream", e);
                }
            }
            else if (xmlDocument != null)
            {
                responseAsString = DomUtils.dumpXml(xmlDocument, xmlDocument.getDocumentElement());
            }
        }
        return responseAsString;
    }

    public HttpURLConnection getUrlConnection()
    {
        return urlConnection;
    }

    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public AWSRuntimeException getAwsRuntimeException()
    {
        return awsRuntimeException;
    }

    /**
     * Returns null when nothing was captured; for a raw stream it reports only the length, such as
     * "Raw stream with content-length -1" when that length is unknown.
     */
    public String toString()
    {
        if (xmlDocument == null && responseAsString == null && responseStream == null)
        {
            return null;
        }
        else if (responseAsString != null)
        {
            return responseAsString;
        }
        else if (xmlDocument != null)
        {
            return getResponseAsString();
        }
        else
        {
            return "Raw stream with content-length " + responseLength;
        }
    }


    public ResponseStyle getResponseStyle()
    {
        return responseStyle;
    }

    public ResponseStyle getErrorStyle()
    {
        return errorStyle;
    }
}
