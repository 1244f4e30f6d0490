/*
 * Holds the name and ARN of one attached IAM policy, read once from the PolicyName and PolicyArn
 * children of an XML element and never changed.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class AttachedPolicy {

    private final String policyName;
    private final String policyArn;

    AttachedPolicy(Element xml) {
        policyName = DomUtils.getChildText(xml, "PolicyName");
        policyArn = DomUtils.getChildText(xml, "PolicyArn");
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPolicyArn() {
        return policyArn;
    }

    @Override
    public String toString() {
        return "AttachedPolicy{" +
                "policyName='" + policyName + '\'' +
                ", policyArn='" + policyArn + '\'' +
                '}';
    }
}
