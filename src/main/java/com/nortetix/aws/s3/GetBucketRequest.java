/*
 * Lists one page of an S3 bucket's objects and common prefixes. The optional delimiter, marker,
 * max-keys and prefix values are kept as strings, and _send builds them into a query string on a
 * connection it opens and signs itself. call sends the request, retries once in another region if
 * the error names one, and then parses the XML into a GetBucketResult that keeps this request so
 * later pages can be fetched.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetBucketRequest extends S3BucketRequest<GetBucketRequest>
{
  private static final Logger log = Logger.getLogger(GetBucketRequest.class.getName()); 

  /**
   * Each filter stays null until its setter is called, and null or empty values are left out of
   * the query.
   */
  private String delimiter;
  private String marker;
  private String maxKeys;
  private String prefix;

  public GetBucketRequest(Signer signer, boolean ssl, String bucketName)
  {
    super(signer, ssl, bucketName, null);
  }

  @Override
  protected HttpURLConnection openConnection(String method, byte[] payload) 
  {
    throw new AbstractMethodError("This feature has not been implemented yet.");
  }

  @Override
  protected GetBucketRequest setRequestProperty(String key, String value)
  {
    throw new AbstractMethodError("This feature has not been implemented yet.");
  }


  /**
   * A failure raised as AWSRuntimeException may name the bucket's region; only in that case is the
   * request sent again, and only once.
   */
  public GetBucketResult call() throws IOException {

    AwsResult awsResult = null;
    try
    {
      awsResult = sendWithRetry();
      awsResult.validate();
    }
    catch (AWSRuntimeException e) 
    {
      Region switchToRegion = null;
      // Without parsed XML there is no region to read, so switchToRegion stays null and the
      // original exception is rethrown.
      if (e.getParsedXml() != null)
      {
        Iterator<Element> errors = DomUtils.getChildElements(e.getParsedXml(), "Error").iterator();
        if (errors.hasNext())
        {
          Iterator<Element> regions = DomUtils.getChildElements(errors.next(), "Region").iterator();
          if (regions.hasNext()) 
          {
            // The new region is set on this request, so pages fetched later through the same
            // object also go there. If the retried call fails, that failure propagates out of the
            // catch block.
            switchToRegion = Region.getRegionByCode(regions.next().getTextContent());
            setRegion(switchToRegion);

            awsResult = sendWithRetry();
            awsResult.validate();
          }
        }
      }

      if (switchToRegion == null) 
      {
        throw e;
      }
    }

    Document           document      = awsResult.getDocument();
    // Name, Prefix, Marker, MaxKeys and IsTruncated are searched across the whole document and the
    // first match is taken, so each must exist; Contents and CommonPrefixes are read only as
    // direct children of ListBucketResult.
    Node               bucketResult  = document.getElementsByTagName("ListBucketResult").item(0);
    GetBucketResult    result        = new GetBucketResult(this);

    result.bucketName = document.getElementsByTagName("Name").item(0).getTextContent();
    result.prefix     = document.getElementsByTagName("Prefix").item(0).getTextContent();
    result.marker     = document.getElementsByTagName("Marker").item(0).getTextContent();
    result.maxKeys    = Integer.parseInt(document.getElementsByTagName("MaxKeys").item(0).getTextContent());
    result.truncated  = Boolean.parseBoolean(document.getElementsByTagName("IsTruncated").item(0).getTextContent());

    List<ObjectHeader> objectHeaders = new LinkedList<>();
    for (Element contents : DomUtils.getChildElements(bucketResult, "Contents"))
    {
      ObjectHeader s3header = new ObjectHeader();

      s3header.key              = contents.getElementsByTagName("Key").item(0).getTextContent();
      // LastModified is kept as raw text and is not parsed here.
      s3header.lastModifiedString      = contents.getElementsByTagName("LastModified").item(0).getTextContent();

      s3header.etag             = contents.getElementsByTagName("ETag").item(0).getTextContent();
      s3header.size             = Long.parseLong(contents.getElementsByTagName("Size").item(0).getTextContent());
      s3header.storageClass     = contents.getElementsByTagName("StorageClass").item(0).getTextContent();

      // Owner is the only element treated as optional per entry; when it is absent, ownerId and
      // ownerDisplayName stay unset.
      Element owner = (Element)contents.getElementsByTagName("Owner").item(0);
      if (owner != null)
      {
        s3header.ownerId            = owner.getElementsByTagName("ID").item(0).getTextContent();
        s3header.ownerDisplayName   = owner.getElementsByTagName("DisplayName").item(0).getTextContent();
      }

      objectHeaders.add(s3header);
    }

    List<String> subdirs = new LinkedList<>();
    for (Element commonPrefix : DomUtils.getChildElements(bucketResult, "CommonPrefixes"))
    {
      // Each CommonPrefixes entry contributes the text of its first Prefix child.
      subdirs.add(DomUtils.getChildElements(commonPrefix, "Prefix").iterator().next().getTextContent());
    }
    result.subdirs = subdirs;
    result.objectHeaders = objectHeaders;
    return result;
  }

  @Override
  protected AwsResult _send(String nextToken) throws IOException 
  {
    // This virtual-hosted name puts the bucket in the host, and it is used directly when ENDPOINT
    // is null.
    String   host     = getBucketName() + ".s3.amazonaws.com";
    
    // The first parameter added gets "?" and each later one gets "&". For example, with only
    // marker and max-keys set the path is "/?marker=…&max-keys=…", and with nothing set it is just
    // "/".
    String         delim    = "?";
    StringBuilder  query    = new StringBuilder();
    if (!StringUtils.isEmpty(delimiter)) 
    {
      query.append(delim).append("delimiter").append('=').append(AwsRequest.encode(delimiter));
      delim = "&";
    }
    if (!StringUtils.isEmpty(marker)) 
    {
      query.append(delim).append("marker").append('=').append(AwsRequest.encode(marker));
      delim = "&";
    }
    if (!StringUtils.isEmpty(maxKeys)) 
    {
      query.append(delim).append("max-keys").append('=').append(AwsRequest.encode(maxKeys));
      delim = "&";
    }
    if (!StringUtils.isEmpty(prefix)) 
    {
      query.append(delim).append("prefix").append('=').append(AwsRequest.encode(prefix));
      delim = "&";
    }
    String    file  = "/" + query.toString();
    // When ENDPOINT is set, s3Url also receives the bucket name placed in front of the path.
    URL       url   = ENDPOINT == null ? new URL(isSsl() ? "https" : "http", host, file) : s3Url(isSsl(), host, "/" + getBucketName() + file);
    
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    connection.setUseCaches(false);

    // S3 SigV4 needs this header; it holds the hex SHA-256 of an empty payload, matching the null
    // body, and it is added before signing.
    connection.addRequestProperty("x-amz-content-sha256", EncryptionUtils.toHex(EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(new byte[0]))));
    getSigner().signRequestV4(connection, getRegion(), "s3", (byte[])null);

    // This logs at INFO on every page; the marker is null on the first page unless it was set.
    log.info("Sending GetBucketRequest with marker: " + marker);
    return new AwsResult(connection, ResponseStyle.xml, this)
      .download();
  }

  public GetBucketRequest setDelimiter(String delimiter) 
  {
    this.delimiter = delimiter;
    return this;
  }

  /**
   * getAllObjectHeaders in GetBucketResult overwrites the marker between pages, so it changes
   * while a stream is being consumed.
   */
  public GetBucketRequest setMarker(String marker) 
  {
    this.marker = marker;
    return this;
  }

  public GetBucketRequest setMaxKeys(String maxKeys) 
  {
    this.maxKeys = maxKeys;
    return this;
  }

  public GetBucketRequest setPrefix(String prefix) 
  {
    this.prefix = prefix;
    return this;
  }
}
