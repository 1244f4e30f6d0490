/*
 * Lists the names of inline policies embedded in one IAM user. call sends with retries, validates,
 * and collects the text of each member under the first PolicyNames element.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListUserPoliciesRequest extends IamRequest {

    public ListUserPoliciesRequest(Signer signer, String username) {
        super(signer);
        setQueryParam("Action", "ListUserPolicies");
        setQueryParam("UserName", username);
    }

    public List<String> call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();

        List<String> keys = new LinkedList<>();
        Node members = r.getDocument().getElementsByTagName("PolicyNames").item(0);
        for (Element member : DomUtils.getChildElements(members, "member")) {
            // Each member's full text content is the policy name, so no further parsing is needed.
            keys.add(member.getTextContent());
        }
        return keys;
    }
}
