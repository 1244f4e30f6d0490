/*
 * Read-only view of a stored file's key, size, ETag and modification time.
 */
package com.nortetix.aws.s3;

import java.util.Date;

public interface FileMetadata
{
  long getSize();
  String getETag();
  
  String getKey();

  Date getLastModified();
}
