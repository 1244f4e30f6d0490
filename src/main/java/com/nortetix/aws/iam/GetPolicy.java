/*
 * Fetches a managed IAM policy by ARN: call sends with retries, validates, and parses the response
 * into a Policy.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class GetPolicy extends IamRequest {

    public GetPolicy(@NotNull Signer signer, @NotNull String policyArn) {
        super(signer);
        setQueryParam("Action", "GetPolicy");
        setQueryParam("PolicyArn", policyArn);
    }

    public Policy call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();
        // The tag search covers the whole document, and only the first Policy element is used.
        Element xml = (Element) r.getDocument().getElementsByTagName("Policy").item(0);
        return new Policy(xml);
    }
}
