/*
 * Fetches an IAM user and builds a User from the first User element under the response root; the
 * user name is optional.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class GetUser extends IamRequest {

    public GetUser(@NotNull Signer signer, @Nullable String username) {
        super(signer);
        setQueryParam("Action", "GetUser");
        // With no name, the UserName parameter is left out entirely; IAM then describes the user
        // whose credentials signed the request.
        if (username != null) {
            setQueryParam("UserName", username);
        }
    }

    public User call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();

        // The search starts from the root element and returns the first User element below it.
        Element xml = result.getDocument().getDocumentElement();
        return new User((Element) xml.getElementsByTagName("User").item(0));
    }
}
