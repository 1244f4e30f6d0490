/*
 * Attaches an inline policy document to an IAM group through PutGroupPolicy; call returns nothing,
 * and any failure comes out of validate.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;


public class PutGroupPolicyRequest extends IamRequest
{
  /**
   * The argument order is policy name, then group name, which is the reverse of the user variant.
   */
  public PutGroupPolicyRequest(Signer signer, String policyName, String groupName, String policyDocument)
  {
    super(signer);
    setQueryParam("Action", "PutGroupPolicy");
    setQueryParam("GroupName", groupName);
    setQueryParam("PolicyName", policyName);
    // Only the policy document travels as a POST parameter; the names go in the query string.
    setPostParam("PolicyDocument", policyDocument);
  }

  public void call() throws IOException
  {
    sendWithRetry()
      .validate();
  }
}
