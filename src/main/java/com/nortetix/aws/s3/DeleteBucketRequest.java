/*
 * Deletes an S3 bucket with a DELETE that carries no body; call completes silently or throws from
 * validate.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteBucketRequest extends S3BucketRequest
{
  public DeleteBucketRequest(Signer signer, boolean ssl, String bucketName) throws IOException
  {
    super(signer, ssl, bucketName, null);
  }

  public void call() throws IOException
  {
    sendWithRetry()
      .validate();
  }


  @Override
  protected AwsResult _send(String nextToken) throws IOException {
    // ResponseStyle.none means nothing is parsed from the reply, and nextToken is ignored.
    return new AwsResult(openConnection("DELETE", null), ResponseStyle.none, this)
      .download();
  }
}
