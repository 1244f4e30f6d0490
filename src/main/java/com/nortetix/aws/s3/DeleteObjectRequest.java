/*
 * Deletes one object, named by bucket and key, with a DELETE that carries no body; failures,
 * including NoSuchKeyException, come out of validate in call.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchKeyException;

import java.io.IOException;


public class DeleteObjectRequest extends S3ObjectRequest
{
  public DeleteObjectRequest(Signer signer, boolean ssl, String bucketName, String key) throws IOException
  {
    super(signer, ssl, bucketName, key);
  }

  public void call() throws IOException, NoSuchKeyException
  {
    sendWithRetry()
      .validate();
  }

  @Override
  protected AwsResult _send(String nextToken) throws IOException
  {
    // nextToken is ignored because this is a single request with no pagination, and no response
    // body is parsed.
    return new AwsResult(openConnection("DELETE", null), ResponseStyle.none, this)
      .download();
  }
}
