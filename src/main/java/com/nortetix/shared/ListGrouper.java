package com.nortetix.shared;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Convenience class for grouping objects together with this useful encapsulation:
 * Map<XXX, List<XXX>>
 *
 * There is not much more to this class than provide an interface, and then an implementation.
 * On the plus side it has typings.
 * @param <K> the unique identifier (or null if not defined)
 * @param <V>  the non-unique list of objects
 */
public class ListGrouper<K,V> {

    public Map<K,List<V>> group(Iterator<V> input, ListGroupIdentifier<K,V> type) {
        return group(StreamSupport.stream(Spliterators.spliteratorUnknownSize(input, Spliterator.ORDERED), false), type);
    }

    public Map<K,List<V>> group(Stream<V> input, ListGroupIdentifier<K,V> type) {
        LinkedHashMap<K,List<V>> result = new LinkedHashMap<>();
        input.forEach((eachItem) -> {
                    K uniqueValue = type.getGroupValue(eachItem);
                    if (uniqueValue != null) {
                        List<V> subList = result.computeIfAbsent(uniqueValue, (x) -> new LinkedList<>());
                        subList.add(eachItem);
                    }
        });
        return result;
    }
}
