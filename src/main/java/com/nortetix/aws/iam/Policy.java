/*
 * Read-only model of a managed IAM policy, built from its XML element. The constructor reads
 * names, ids, path and ARN as text, parses the attachment count as an integer, and parses the
 * create and update timestamps as xsd:dateTime into Dates. The static nameToArn builds a policy
 * ARN from an account id and name.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;

public class Policy {

    private final String policyName;
    private final String defaultVersionId;
    private final String policyId;
    private final String path;
    private final String arn;
    private final Integer attachmentCount;
    private final Date createDate;
    private final Date updateDate;

    Policy(Element xml) {
        policyName = DomUtils.getChildText(xml, "PolicyName");
        defaultVersionId = DomUtils.getChildText(xml, "DefaultVersionId");
        policyId = DomUtils.getChildText(xml, "PolicyId");
        path = DomUtils.getChildText(xml, "Path");
        arn = DomUtils.getChildText(xml, "Arn");
        // The AttachmentCount text is parsed as a decimal integer, so "3" becomes 3. Text that is
        // not numeric makes Integer.valueOf throw NumberFormatException.
        attachmentCount = Integer.valueOf(DomUtils.getChildText(xml, "AttachmentCount"));
        // parseDateTime reads the xsd:dateTime lexical form, including any zone offset, into a
        // Calendar. getTime then turns that into an absolute Date.
        createDate = DatatypeConverter.parseDateTime(
                DomUtils.getChildText(xml, "CreateDate")).getTime();
        updateDate = DatatypeConverter.parseDateTime(
                DomUtils.getChildText(xml, "UpdateDate")).getTime();
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getDefaultVersionId() {
        return defaultVersionId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPath() {
        return path;
    }

    public String getArn() {
        return arn;
    }

    public Integer getAttachmentCount() {
        return attachmentCount;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public String toString() {
        return "Policy{"
                + "policyName='" + policyName + '\''
                + ", defaultVersionId='" + defaultVersionId + '\''
                + ", policyId='" + policyId + '\''
                + ", path='" + path + '\''
                + ", arn='" + arn + '\''
                + ", attachmentCount=" + attachmentCount
                + ", createDate=" + createDate
                + ", updateDate=" + updateDate
                + '}';
    }

    /**
     * Concatenates the parts with no path segment: account "123456789012" and name "ReadOnly" give
     * "arn:aws:iam::123456789012:policy/ReadOnly".
     */
    public static String nameToArn(String awsAccountId, String policyName) {
        return "arn:aws:iam::" + awsAccountId + ":policy/" + policyName;
    }
}
