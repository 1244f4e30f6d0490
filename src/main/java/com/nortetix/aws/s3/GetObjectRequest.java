/*
 * Downloads an S3 object, or only its metadata when setHead is used, and wraps the open connection
 * in an S3ObjectResult. _send turns a failing HEAD into a GET unless headDetailedErrors is
 * switched off.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.exception.NoSuchKeyException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetObjectRequest extends S3ObjectRequest<GetObjectRequest>
{
  private boolean head = false;

  private static final Logger log = Logger.getLogger(GetObjectRequest.class.getName());
  private boolean headDetailedErrors = true;

  public GetObjectRequest(Signer signer, boolean secure, String bucketName, String key)
  {
    super(signer, secure, bucketName, key);
  }

  public S3ObjectResult call() throws IOException, NoSuchKeyException
  {
    // HEAD calls log at FINER and GET calls log at FINE.
    if (head)
    {
      if (log.isLoggable(Level.FINER))
      {
        log.finer("GetObjectRequest( head: " + head + "; key: " + getKey() + " )");
      }
    }
    else
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("GetObjectRequest( head: " + head + "; key: " + getKey() + " )");
      }
    }

    AwsResult awsResult = sendWithRetry();
    awsResult.validate();
    // The result wraps the connection itself, so the caller reads the body through it.
    return new S3ObjectResult(awsResult.getUrlConnection(), getKey(), null);
  }

  @Override
  protected GetObjectRequest setRequestProperty(String key, String value)
  {
    super.setRequestProperty(key, value);
    return this;
  }


  public GetObjectRequest setHead(boolean head)
  {
    this.head = head;
    return this;
  }
  public GetObjectRequest setHeadDetailedErrors(boolean headDetailedErrors)
  {
    this.headDetailedErrors = headDetailedErrors;
    return this;
  }

  @Override
  @SuppressWarnings("unused")
  protected AwsResult _send(String nextToken) throws IOException
  {
    try {
      AwsResult result = new AwsResult(openConnection(head ? "HEAD" : "GET", null),
              head ? ResponseStyle.none : ResponseStyle.raw, ResponseStyle.xml, this)
              .download();

      if (head) {
        // A HEAD is validated here, so its failure reaches the catch below and can trigger the GET
        // retry; a GET is left for call to validate.
        result.validate();
      }

      return result;
    }
    catch (AccessDeniedException e) {
      throw e;
    }
    catch (Exception e)
    {
      // HEAD responses carry no body, so repeat as GET to obtain the error details
      if (head && headDetailedErrors)
      {
        // The GET result is returned unvalidated, and call's validate then reports the failure
        // from this GET response.
        return new AwsResult(openConnection("GET", null), ResponseStyle.raw, ResponseStyle.xml, this).download();
      }
      throw e;
    }
  }
}
