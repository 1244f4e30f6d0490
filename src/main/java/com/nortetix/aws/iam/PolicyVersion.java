/*
 * Read-only model of one version of a managed IAM policy, built from its XML element. It holds the
 * default flag, the version id, the creation time and the Document element's text.
 * GetPolicyVersion and ListPolicyVersions create these.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;

public class PolicyVersion {

    private final boolean isDefaultVersion;
    private final String versionId;
    private final Date createDate;
    private final String document;

    PolicyVersion(Element xml) {
        // Boolean.valueOf is true only for "true", in any letter case. Any other text, or null,
        // gives false.
        isDefaultVersion = Boolean.valueOf(DomUtils.getChildText(xml, "IsDefaultVersion"));
        versionId = DomUtils.getChildText(xml, "VersionId");
        createDate = DatatypeConverter.parseDateTime(
                DomUtils.getChildText(xml, "CreateDate")).getTime();
        // Kept as the raw text of the Document element, with no further decoding here.
        document = DomUtils.getChildText(xml, "Document");
    }

    public boolean isDefaultVersion() {
        return isDefaultVersion;
    }

    public String getVersionId() {
        return versionId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getDocument() {
        return document;
    }

    @Override
    public String toString() {
        return "PolicyVersion{"
                + "isDefaultVersion=" + isDefaultVersion
                + ", versionId='" + versionId + '\''
                + ", createDate=" + createDate
                + ", document='" + document + '\''
                + '}';
    }
}
