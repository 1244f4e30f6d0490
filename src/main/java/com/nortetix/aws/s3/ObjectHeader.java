/*
 * Holds the listing details of one stored object behind the FileMetadata getters. The modification
 * time is kept as raw text and turned into a Date only on request. Equality and hashing use key,
 * size, storage class, ETag and that raw text. The owner fields take no part in either.
 */
package com.nortetix.aws.s3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class ObjectHeader implements FileMetadata {
    String key;
    long size;
    /**
     * Kept exactly as received, and getLastModified parses it again on every call instead of
     * caching a Date.
     */
    String lastModifiedString;
    String storageClass;
    String ownerId;
    String ownerDisplayName;
    String etag;

    private final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Override
    public String toString() {
        return "ObjectHeader{" +
                "key='" + key + '\'' +
                ", size=" + size +
                ", lastModifiedString='" + lastModifiedString + '\'' +
                ", storageClass='" + storageClass + '\'' +
                ", ownerId='" + ownerId + '\'' +
                ", ownerDisplayName='" + ownerDisplayName + '\'' +
                ", etag='" + etag + '\'' +
                '}';
    }

    @Override
    public Date getLastModified() {
        // A new formatter is built per call because SimpleDateFormat keeps mutable parse state.
        // The pattern expects milliseconds and a literal Z. The zone is forced to UTC so the time
        // is not read in the JVM default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(UTC);
        try {
            return sdf.parse(lastModifiedString);
        } catch (ParseException e) {
            // Text that does not match the pattern is rethrown as an unchecked exception rather
            // than a checked ParseException.
            throw new RuntimeException(e);
        }
    }

    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getStorageClass() {
        return storageClass;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getETag() {
        return etag;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectHeader that = (ObjectHeader) o;
        return size == that.size &&
                Objects.equals(storageClass, that.storageClass) &&
                Objects.equals(etag, that.etag) &&
                Objects.equals(lastModifiedString, that.lastModifiedString) &&
                key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(storageClass, size, etag, lastModifiedString, key);
    }
}
