package com.nortetix.aws.s3;

/**
 * This enumeration can be applied to an {@link PutObjectRequest} to alter the
 * storage class used to store the object. When {@link #Standard} is applied,
 * the object will be stored using standard redundancy.
 * When {@link #ReducedRedundancy} is applied, the storage class is set to
 * reduced redundancy.
 */
public enum RedundancyLevel {
    Standard("STANDARD"), ReducedRedundancy("REDUCED_REDUNDANCY");

    final String key;

    RedundancyLevel(String key) {
        this.key = key;
    }

}
