/*
 * Fetches one IAM instance profile by name: call sends the request with retries, validates the
 * response, and builds an InstanceProfile from the XML.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class GetInstanceProfile extends IamRequest {

    public GetInstanceProfile(@NotNull Signer signer, @NotNull String instanceProfileName) {
        super(signer);
        setQueryParam("Action", "GetInstanceProfile");
        setQueryParam("InstanceProfileName", instanceProfileName);
    }

    public InstanceProfile call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();
        // The tag search covers the whole document, and only the first InstanceProfile element in
        // document order is used.
        Element xml = (Element) result.getDocument().getElementsByTagName("InstanceProfile").item(0);
        return new InstanceProfile(xml);
    }
}
