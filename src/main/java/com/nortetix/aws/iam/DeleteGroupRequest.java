/*
 * Deletes an IAM group by name: the constructor sets the action and group parameters, and call
 * sends them with retries and validates the response.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteGroupRequest extends IamRequest {

    public DeleteGroupRequest(Signer signer, String groupName) {
        super(signer);
        setQueryParam("Action", "DeleteGroup");
        setQueryParam("GroupName", groupName);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
