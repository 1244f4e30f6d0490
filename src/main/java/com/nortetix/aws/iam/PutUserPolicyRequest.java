/*
 * Attaches an inline policy document to an IAM user through PutUserPolicy; call returns nothing,
 * and any failure comes out of validate.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;


public class PutUserPolicyRequest extends IamRequest
{
  /**
   * Here the user name comes first, then the policy name.
   */
  public PutUserPolicyRequest(Signer signer, String username, String policyName, String policyDocument)
  {
    super(signer);
    setQueryParam("Action", "PutUserPolicy");
    setQueryParam("UserName", username);
    setQueryParam("PolicyName", policyName);
    setPostParam("PolicyDocument", policyDocument);
  }

  public void call() throws IOException
  {
    sendWithRetry()
      .validate();
  }
}
