/*
 * Removes one named inline policy from an IAM group: the constructor sets the action, group and
 * policy parameters, and call sends them with retries and validates the response.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteGroupPolicyRequest extends IamRequest {

    public DeleteGroupPolicyRequest(Signer signer, String groupName, String policyName) {
        super(signer);
        setQueryParam("Action", "DeleteGroupPolicy");
        setQueryParam("GroupName", groupName);
        setQueryParam("PolicyName", policyName);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
