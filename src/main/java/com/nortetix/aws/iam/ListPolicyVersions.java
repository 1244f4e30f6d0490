/*
 * Lists every stored version of a managed IAM policy, given its ARN. call sends with retries,
 * validates, and turns each member element under Versions into a PolicyVersion, keeping response
 * order.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class ListPolicyVersions extends IamRequest {

    public ListPolicyVersions(@NotNull Signer signer, @NotNull String policyArn) {
        super(signer);
        setQueryParam("Action", "ListPolicyVersions");
        setQueryParam("PolicyArn", policyArn);
    }

    public List<PolicyVersion> call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();
        Element versions = (Element) r.getDocument().getElementsByTagName("Versions").item(0);

        // Only direct member children of the first Versions element are read, so nested elements
        // with the same tag are not picked up.
        Iterable<Element> children = DomUtils.getChildElements(versions, "member");
        List<PolicyVersion> result = new LinkedList<>();
        for (Element child : children) {
            result.add(new PolicyVersion(child));
        }
        return result;
    }
}
