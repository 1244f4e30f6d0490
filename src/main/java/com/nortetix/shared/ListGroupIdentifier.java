/*
 * Functional interface that maps an item to the key of the group it belongs to.
 */
package com.nortetix.shared;

@FunctionalInterface
public interface ListGroupIdentifier<K,V> {
    K getGroupValue(V item);
}
