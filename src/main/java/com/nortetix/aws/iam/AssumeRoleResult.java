/*
 * Reads the temporary credentials from an STS Credentials element: the key pair goes into an
 * AccessKey, and the session token and expiry are kept beside it.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;

/** The temporary credentials of an STS AssumeRole reply. */
public class AssumeRoleResult {

    private final AccessKey accessKey;
    private final String sessionToken;
    private final Date expiration;

    /** @param credentials the Credentials element: AccessKeyId, SecretAccessKey, SessionToken, Expiration */
    AssumeRoleResult(Element credentials) {
        // AccessKey reads this same element, since it holds AccessKeyId and SecretAccessKey as
        // direct children.
        accessKey = new AccessKey(credentials);
        sessionToken = DomUtils.getChildText(credentials, "SessionToken");
        // Expiration is an xsd:dateTime string; DatatypeConverter parses it, offset included, into
        // a Calendar whose instant is kept as a Date.
        expiration = DatatypeConverter.parseDateTime(DomUtils.getChildText(credentials, "Expiration")).getTime();
    }

    public AccessKey getAccessKey() {
        return accessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Date getExpiration() {
        return expiration;
    }
}
