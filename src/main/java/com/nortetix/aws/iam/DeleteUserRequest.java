/*
 * Deletes an IAM user by name: the constructor sets the action and user parameters, and call sends
 * them with retries and validates the response.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class DeleteUserRequest extends IamRequest {

    public DeleteUserRequest(Signer signer, String username) {
        super(signer);
        setQueryParam("Action", "DeleteUser");
        setQueryParam("UserName", username);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
