/*
 * Fetches an IAM role by name and returns it as a Role; a role that does not exist is reported as
 * NoSuchEntityException instead of a plain I/O failure.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchEntityException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class GetRole extends IamRequest {

    public GetRole(@NotNull Signer signer, @NotNull String roleName) {
        super(signer);
        setQueryParam("Action", "GetRole");
        setQueryParam("RoleName", roleName);
    }

    public Role call() throws IOException, NoSuchEntityException {
        AwsResult r = sendWithRetry();
        // This runs before validate so that the not-found case is raised as its own exception type
        // before general response checking.
        NoSuchEntityException.check(r);
        r.validate();

        Element xml = (Element) r.getDocument().getElementsByTagName("Role").item(0);
        return new Role(xml);
    }
}
