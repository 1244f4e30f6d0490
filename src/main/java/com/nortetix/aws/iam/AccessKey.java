/*
 * Holds one IAM access key read from the UserName, AccessKeyId and SecretAccessKey children of an
 * XML element; only code in this package can build one, and the fields never change afterwards.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class AccessKey {

    private final String userName;
    private final String accessKeyId;
    private final String secretKey;

    AccessKey(Element xml) {
        userName = DomUtils.getChildText(xml, "UserName");
        accessKeyId = DomUtils.getChildText(xml, "AccessKeyId");
        secretKey = DomUtils.getChildText(xml, "SecretAccessKey");
    }

    public String getUserName() {
        return userName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    /** @return the secret access key; AWS only sends it when the key is created */
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String toString() {
        // The secret key is left out so that logging or printing the object does not expose it.
        return "AccessKey{" +
                "userName='" + userName + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                '}';
    }
}
