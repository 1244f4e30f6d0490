/*
 * Holds one parsed page of a bucket listing, filled in by GetBucketRequest.call, together with
 * that request. getAllObjectHeaders streams this page, then keeps calling the shared request with
 * the marker moved to the last key seen, until a page comes back untruncated.
 */
package com.nortetix.aws.s3;

import com.nortetix.shared.CollectionUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class GetBucketResult
{
  private final GetBucketRequest request;
  /**
   * These package-private fields are written directly by GetBucketRequest.call.
   */
  List<ObjectHeader> objectHeaders;
  boolean truncated;
  int maxKeys;
  String marker;
  String prefix;
  String bucketName;
  List<String> subdirs;

  @SuppressWarnings("CopyConstructorMissesField")
  public GetBucketResult(GetBucketRequest request)
  {
    this.request = request;
  }

  @Override
  public String toString()
  {
    return "GetBucketResult{" +
           "objectHeaders=" + objectHeaders +
           ", truncated=" + truncated +
           ", maxKeys=" + maxKeys +
           ", marker='" + marker + '\'' +
           ", prefix='" + prefix + '\'' +
           ", bucketName='" + bucketName + '\'' +
           ", subdirs=" + subdirs +
           '}';
  }

  public List<ObjectHeader> getObjectHeaders() {
    return objectHeaders;
  }

  public Stream<ObjectHeader> getAllObjectHeaders()
  {
    // Holds the current page and its iterator; currentItem remembers the last header delivered so
    // the next page can start after it.
    class S3ObjectSpliterator implements Spliterator<ObjectHeader>
    {
      List<ObjectHeader> headers;
      Iterator<ObjectHeader> iterator;
      ObjectHeader currentItem = null;
      boolean moreBatches;

      public S3ObjectSpliterator(List<ObjectHeader> headers, boolean moreBatches)
      {
        this.headers = headers;
        iterator = headers.iterator();
        this.moreBatches = moreBatches;
      }

      @Override
      public boolean tryAdvance(Consumer<? super ObjectHeader> action)
      {
        // When the page is used up and was marked truncated, the next page is fetched in place.
        // For example, a truncated page ending in key "b/999" leads to a call with marker "b/999".
        // If nothing has been delivered yet, the marker is left unchanged.
        if (!iterator.hasNext() && moreBatches)
        {
          if (currentItem != null) request.setMarker(currentItem.getKey());
          try
          {
            GetBucketResult nextBatch = request.call();
            headers = nextBatch.getObjectHeaders();
            iterator = headers.iterator();
            moreBatches = nextBatch.isTruncated();
          }
          catch (IOException e)
          {
            // The Spliterator interface cannot throw a checked IOException, so it is wrapped
            // unchecked and ends the stream.
            throw new RuntimeException(e);
          }
        }
        if (iterator.hasNext()) {
          currentItem = iterator.next();
          action.accept(currentItem);
          return true;
        }
        return false;
      }

      @Override
      public Spliterator<ObjectHeader> trySplit()
      {
        if (moreBatches && headers.size() > 0)
        {
          // This spliterator keeps only its current page; the one it returns starts from the page
          // fetched after this page's last key and carries that page's own truncation flag.
          moreBatches = false;
          request.setMarker(CollectionUtils.last(headers).getKey());
          try
          {
            GetBucketResult splitBatch = request.call();
            return new S3ObjectSpliterator(splitBatch.getObjectHeaders(), splitBatch.isTruncated());
          }
          catch (IOException e)
          {
            throw new RuntimeException(e);
          }
        }
         // Otherwise the current page is split in half with no further fetching; for example, 5
         // headers leave indices 0–1 here and move 2–4 to the new spliterator.
         if (headers.size() < 2) return null;
         int splitPoint = headers.size() / 2;
         List<ObjectHeader> split2 = headers.subList(splitPoint, headers.size());
         headers = headers.subList(0, splitPoint);
         iterator = headers.iterator();
         return new S3ObjectSpliterator(split2, false);
      }

      @Override
      public long estimateSize()
      {
        // Long.MAX_VALUE signals an unknown size, since later pages are not fetched in advance.
        return Long.MAX_VALUE;
      }

      @Override
      public int characteristics()
      {
        return ORDERED | NONNULL | IMMUTABLE | SORTED | DISTINCT;
      }

      @Override
      public Comparator<? super ObjectHeader> getComparator()
      {
        return null;
      }
    }
    return StreamSupport.stream(new S3ObjectSpliterator(objectHeaders, truncated), false);
  }

  public boolean isTruncated() {
    return truncated;
  }

  public int getMaxKeys() {
    return maxKeys;
  }

  public String getMarker() {
    return marker;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getBucketName() {
    return bucketName;
  }

  public List<String> getSubdirs() {
    return subdirs;
  }
}
