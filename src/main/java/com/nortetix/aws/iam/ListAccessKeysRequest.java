/*
 * Lists the access keys of one IAM user. call sends with retries, validates, and builds an
 * AccessKey for each member element under the first AccessKeyMetadata element.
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

public class ListAccessKeysRequest extends IamRequest {

    public ListAccessKeysRequest(Signer signer, String username) {
        super(signer);
        setQueryParam("Action", "ListAccessKeys");
        setQueryParam("UserName", username);
    }

    public List<AccessKey> call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();

        List<AccessKey> keys = new LinkedList<>();
        // Only the first AccessKeyMetadata element is used. Each of its direct member children
        // becomes one AccessKey, in response order.
        Node members = r.getDocument().getElementsByTagName("AccessKeyMetadata").item(0);
        for (Element member : DomUtils.getChildElements(members, "member")) {
            keys.add(new AccessKey(member));
        }
        return keys;
    }
}
