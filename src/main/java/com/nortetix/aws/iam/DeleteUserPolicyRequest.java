/*
 * Removes one named inline policy from an IAM user: the constructor sets the action, user and
 * policy parameters, and call sends them with retries and validates the response.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteUserPolicyRequest extends IamRequest {

    public DeleteUserPolicyRequest(Signer signer, String username, String policyName) {
        super(signer);
        setQueryParam("Action", "DeleteUserPolicy");
        setQueryParam("UserName", username);
        setQueryParam("PolicyName", policyName);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
