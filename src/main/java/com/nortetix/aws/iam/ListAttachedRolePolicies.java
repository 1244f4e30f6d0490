/*
 * Lists the managed policies attached to an IAM role. call sends with retries, validates, and maps
 * each member element under AttachedPolicies to an AttachedPolicy, keeping response order.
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

public class ListAttachedRolePolicies extends IamRequest {

    public ListAttachedRolePolicies(@NotNull Signer signer, @NotNull String roleName) {
        super(signer);
        setQueryParam("Action", "ListAttachedRolePolicies");
        setQueryParam("RoleName", roleName);
    }

    public List<AttachedPolicy> call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();

        // Uses the first AttachedPolicies element in the document. Its direct member children are
        // the individual attachments.
        Element attachedPolicies = (Element) r.getDocument().getElementsByTagName("AttachedPolicies").item(0);
        Iterable<Element> attachments = DomUtils.getChildElements(attachedPolicies, "member");
        List<AttachedPolicy> result = new LinkedList<>();
        // One AttachedPolicy is built per member, so a response with three members yields a
        // three-element list.
        for (Element attachment : attachments) {
            result.add(new AttachedPolicy(attachment));
        }
        return result;
    }
}
