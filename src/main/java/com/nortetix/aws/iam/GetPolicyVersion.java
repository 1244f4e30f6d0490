/*
 * Fetches one version of a managed IAM policy, given its ARN and version id: call sends with
 * retries, validates, and builds a PolicyVersion from the reply.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class GetPolicyVersion extends IamRequest {

    public GetPolicyVersion(
            @NotNull Signer signer, @NotNull String policyArn, @NotNull String versionId) {
        super(signer);
        setQueryParam("Action", "GetPolicyVersion");
        setQueryParam("PolicyArn", policyArn);
        setQueryParam("VersionId", versionId);
    }

    public PolicyVersion call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();
        // Only the first PolicyVersion element found anywhere in the response document is parsed.
        Element xml = (Element) r.getDocument().getElementsByTagName("PolicyVersion").item(0);
        return new PolicyVersion(xml);
    }
}
