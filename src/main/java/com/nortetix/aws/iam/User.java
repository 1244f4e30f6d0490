/*
 * Holds a read-only view of one IAM user, read from an XML element's children by tag name; both
 * timestamps become Dates and stay null when their elements are absent.
 */
package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;


public class User 
{
  private final String userId;
  private final String path;
  private final String userName;
  private final String arn;
  private final Date createDate;
  private final Date passwordLastUsed;

  /**
   * This constructor is package-private, so only code in this package creates User objects from
   * response XML.
   */
  User(Element xml)
  {
    this.userId =DomUtils.getChildText(xml, "UserId");
    this.path = DomUtils.getChildText(xml, "Path");
    this.userName = DomUtils.getChildText(xml, "UserName");
    this.arn = DomUtils.getChildText(xml, "Arn");
    String createDateString = DomUtils.getChildText(xml, "CreateDate");
    // A missing CreateDate yields null instead of a parse; text that is present is read as
    // xsd:dateTime and then converted from Calendar to Date.
    this.createDate = createDateString == null ? null : DatatypeConverter.parseDate(createDateString).getTime();
    String passwordLastUsedString = DomUtils.getChildText(xml, "PasswordLastUsed");
    // PasswordLastUsed gets the same null handling, so callers must expect getPasswordLastUsed and
    // getCreateDate to return null.
    this.passwordLastUsed = passwordLastUsedString == null
                          ? null
                          : DatatypeConverter.parseDate(passwordLastUsedString).getTime();
  }

  public String getUserId() {
    return userId;
  }

  public String getPath() {
    return path;
  }

  public String getUserName() {
    return userName;
  }

  public String getArn() {
    return arn;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public Date getPasswordLastUsed() {
    return passwordLastUsed;
  }

  @Override
  public String toString()
  {
    return "User{" +
           "userId='" + userId + '\'' +
           ", path='" + path + '\'' +
           ", userName='" + userName + '\'' +
           ", arn='" + arn + '\'' +
           ", createDate=" + createDate +
           ", passwordLastUsed=" + passwordLastUsed +
           '}';
  }
}
