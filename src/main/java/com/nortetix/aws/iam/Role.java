/*
 * Holds a read-only view of one IAM role, built from a role XML element by reading its child
 * elements by tag name. The text fields keep whatever getChildText returns, while CreateDate is
 * converted from xsd:dateTime text into a Date.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;


public class Role 
{
  private final String path;
  private final String arn;
  private final String roleName;
  private final String assumeRolePolicyDocument;
  private final Date createDate;
  private final String roleId;

  /**
   * This constructor is public, unlike the package-private User constructor, so code outside this
   * package can build roles from XML.
   */
  public Role(Element xml) 
  {
    this.path = DomUtils.getChildText(xml, "Path");
    this.arn = DomUtils.getChildText(xml, "Arn");
    this.roleName = DomUtils.getChildText(xml, "RoleName");
    this.assumeRolePolicyDocument = DomUtils.getChildText(xml, "AssumeRolePolicyDocument");
    // CreateDate is parsed without the null check that User uses, so the element must be present;
    // parseDate returns a Calendar, and getTime turns it into a Date.
    this.createDate = DatatypeConverter.parseDate(DomUtils.getChildText(xml, "CreateDate")).getTime();
    this.roleId = DomUtils.getChildText(xml, "RoleId");
  }

  public String getPath() {
    return path;
  }

  public String getArn() {
    return arn;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getAssumeRolePolicyDocument() {
    return assumeRolePolicyDocument;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public String getRoleId() {
    return roleId;
  }

  @Override
  public String toString() 
  {
    return "Role{" +
           "path='" + path + '\'' +
           ", arn='" + arn + '\'' +
           ", roleName='" + roleName + '\'' +
           ", assumeRolePolicyDocument='" + assumeRolePolicyDocument + '\'' +
           ", createDate=" + createDate +
           ", roleId='" + roleId + '\'' +
           '}';
  }
}
