/*
 * Represents an S3 canned ACL and writes it onto a PutObjectRequest as the x-amz-acl header. The
 * constants hold the canned names, and a null name means that no ACL header is sent.
 */
package com.nortetix.aws.s3;

import org.jetbrains.annotations.Nullable;

public class AccessControlList
{
  public static final AccessControlList PRIVATE = new AccessControlList("private");
  public static final AccessControlList PUBLIC_READ = new AccessControlList("public-read");
  public static final AccessControlList PUBLIC_READ_WRITE = new AccessControlList("public-read-write");
  public static final AccessControlList AUTHENTICATED_READ = new AccessControlList("authenticated-read");
  public static final AccessControlList BUCKET_OWNER_READ = new AccessControlList("bucket-owner-read");
  public static final AccessControlList BUCKET_OWNER_FULL_CONTROL = new AccessControlList("bucket-owner-full-control");
  public static final AccessControlList LOG_DELIVERY_WRITE = new AccessControlList("log-delivery-write");

  
  @Nullable
  private String cannedName;
  
  /**
   * This constructor is public, so any name string can be used; the name is not checked against
   * the constants.
   */
  public AccessControlList(@Nullable String cannedName)
  {
    this.cannedName = cannedName;
  }
  
  public void applyToRequest(PutObjectRequest request)
  {
    // With a null name the request is left untouched.
    if (cannedName != null)
    {
      request.setRequestProperty("x-amz-acl", cannedName);
    }
  }
}
