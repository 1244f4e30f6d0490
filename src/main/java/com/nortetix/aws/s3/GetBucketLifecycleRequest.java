/*
 * Fetches a bucket's lifecycle configuration as raw XML text. A bucket that has no configuration
 * yields an empty Optional instead of an exception.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchKeyException;

import java.io.IOException;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class GetBucketLifecycleRequest extends S3BucketRequest
{
  public GetBucketLifecycleRequest(Signer signer, boolean ssl, String bucketName)
  {
    super(signer, ssl, bucketName, "lifecycle");
  }

  @Override
  protected AwsResult _send(@Nullable String nextToken) throws IOException
  {
    return new AwsResult(openConnection("GET", null), ResponseStyle.xml, ResponseStyle.xml, this)
      .download();
  }

  public Optional<String> call() throws IOException
  {
    AwsResult result;
    try
    {
      result = sendWithRetry()
              .validate();
    }
    catch (NoSuchKeyException e)
    {
      // A missing configuration arrives as a NoSuchKeyException with this code; an exception with
      // any other code is rethrown unchanged.
      if ("NoSuchLifecycleConfiguration".equals(e.getCode()))
      {
        return Optional.empty();
      }
      else throw e;
    }
    // The body is returned unparsed as a String, even though the response style is XML.
    return Optional.of(result.getResponseAsString());
  }
}
