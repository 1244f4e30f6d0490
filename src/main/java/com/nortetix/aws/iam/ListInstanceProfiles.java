/*
 * Lists IAM instance profiles, optionally only those under a given path prefix. call sends with
 * retries, validates, and builds an InstanceProfile from each element child of the
 * InstanceProfiles element. When that element is absent, the result is an empty list.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListInstanceProfiles extends IamRequest {

    public ListInstanceProfiles(@NotNull Signer signer, @Nullable String path) {
        super(signer);
        setQueryParam("Action", "ListInstanceProfiles");
        // Asks IAM for up to 1000 profiles in a single response.
        setQueryParam("MaxItems", "1000");
        // A null path omits the Path parameter, so profiles under every path are listed.
        if (path != null) {
            setQueryParam("Path", path);
        }
    }

    public List<InstanceProfile> call() throws IOException {
        AwsResult r = sendWithRetry();
        r.validate();
        Node instanceProfilesNode = r.getDocument()
                .getElementsByTagName("InstanceProfiles").item(0);
        // With no InstanceProfiles element there is nothing to parse, so an immutable empty list
        // is returned.
        if (instanceProfilesNode == null) {
            return Collections.emptyList();
        }
        NodeList nodeList = instanceProfilesNode.getChildNodes();
        List<InstanceProfile> result = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            // Element children are kept and whitespace text nodes are skipped, so each member
            // element yields exactly one InstanceProfile.
            if (node instanceof Element) {
                result.add(new InstanceProfile((Element) node));
            }
        }
        return result;
    }
}
