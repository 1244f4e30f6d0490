/*
 * Sets an IAM access key to Active or Inactive through UpdateAccessKey, and can name the owning
 * user.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchEntityException;

import java.io.IOException;

public class UpdateAccessKeyRequest extends IamRequest
{
  /**
   * Each constant's name is sent verbatim as the Status value, so the spelling of these constants
   * must not change.
   */
  public enum Status
  {
    Active,
    Inactive
  }

  public UpdateAccessKeyRequest(Signer signer, String accessKeyId, Status newStatus)
  {
    super(signer);

    setQueryParam("Action", "UpdateAccessKey");
    setQueryParam("AccessKeyId", accessKeyId);
    setQueryParam("Status", newStatus.name());
  }

  /**
   * This setter is optional and chainable, and it adds the UserName parameter only when it is
   * called.
   */
  public UpdateAccessKeyRequest setUserName(String userName)
  {
    setQueryParam("UserName", userName);
    return this;
  }

  public void call() throws IOException, NoSuchEntityException {
    AwsResult awsResult = sendWithRetry();
    // This check runs before validate, so a missing entity surfaces as NoSuchEntityException.
    NoSuchEntityException.check(awsResult);
    awsResult.validate();
  }
}
