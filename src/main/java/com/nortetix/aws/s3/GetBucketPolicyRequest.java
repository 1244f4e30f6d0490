/*
 * Fetches a bucket's policy and returns the JSON response body unparsed as a String; errors
 * surface from validate.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class GetBucketPolicyRequest extends S3BucketRequest
{
  public GetBucketPolicyRequest(Signer signer, boolean ssl, String bucketName)
  {
    super(signer, ssl, bucketName, "policy");
  }

  @Override
  protected AwsResult _send(@Nullable String nextToken) throws IOException
  {
    // Only one response style is given here, while the lifecycle request also passes a second, XML
    // style.
    return new AwsResult(openConnection("GET", null), ResponseStyle.json, this)
      .download();
  }

  public String call() throws IOException
  {
    AwsResult result = sendWithRetry()
            .validate();
    return result.getResponseAsString();
  }
}
