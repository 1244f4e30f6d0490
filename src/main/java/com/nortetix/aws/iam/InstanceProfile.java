/*
 * Read-only model of an IAM instance profile, built from its XML element. The constructor reads
 * the scalar child fields and parses the creation timestamp into a Date. It then turns each
 * element child of the first Roles element into a Role. GetInstanceProfile and
 * ListInstanceProfiles create these, and getters expose the values unchanged.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstanceProfile {

    private final String instanceProfileId;
    private final String instanceProfileName;
    private final String path;
    private final String arn;
    private final Date createDate;

    /**
     * Holds one Role per element child of Roles, in document order.
     */
    private final List<Role> roles;

    @SuppressWarnings({"ConstantConditions"})
    InstanceProfile(Element xml) {
        instanceProfileId = DomUtils.getChildText(xml, "InstanceProfileId");
        instanceProfileName = DomUtils.getChildText(xml, "InstanceProfileName");
        path = DomUtils.getChildText(xml, "Path");
        arn = DomUtils.getChildText(xml, "Arn", false);
        // The CreateDate text is converted to a Calendar by DatatypeConverter and then to a Date.
        createDate = DatatypeConverter.parseDate(
                DomUtils.getChildText(xml, "CreateDate", false)).getTime();

        // A Roles element must exist below this element. Its child nodes include whitespace text,
        // so the list capacity is only an upper bound.
        NodeList nodeList = xml.getElementsByTagName("Roles").item(0).getChildNodes();
        roles = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            // Only element children become roles, so whitespace text nodes between member elements
            // are skipped.
            if (node instanceof Element) {
                roles.add(new Role((Element) node));
            }
        }
    }

    public String getInstanceProfileId() {
        return instanceProfileId;
    }

    public String getInstanceProfileName() {
        return instanceProfileName;
    }

    public String getPath() {
        return path;
    }

    public String getArn() {
        return arn;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Returns the internal list itself, so any change a caller makes is visible through this
     * object.
     */
    public List<Role> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "InstanceProfile{"
                + "instanceProfileId='" + instanceProfileId + '\''
                + ", instanceProfileName='" + instanceProfileName + '\''
                + ", path='" + path + '\''
                + ", arn='" + arn + '\''
                + ", createDate=" + createDate
                + ", roles=" + roles
                + '}';
    }
}
