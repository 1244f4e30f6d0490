/*
 * Maps each key to a collection of values, passing every Map operation to a wrapped map and adding
 * addValue, removeValue and getFirst for working with single values. addValue creates a key's
 * collection on first use through createCollection, and removeValue drops the key once its
 * collection becomes empty. The plain put, putAll and remove work on whole collections and follow
 * neither rule.
 */
package com.nortetix.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MultiMap<K, V> implements java.util.Map<K, Collection<V>>, Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Holds all entries; the no-argument constructor supplies a LinkedHashMap, so keys iterate in
     * insertion order.
     */
    private final java.util.Map<K, Collection<V>> delegate;
    /**
     * Class instantiated reflectively for each new key's collection; the default LinkedList keeps
     * values in the order they were added and allows duplicates.
     */
    private final Class<? extends Collection<V>> collectionClass;

    public MultiMap() {
        this(new LinkedHashMap<K, Collection<V>>());
    }

    public MultiMap(java.util.Map<K, Collection<V>> delegate) {
        this(delegate, LinkedList.class);
    }

    @SuppressWarnings("unchecked")
    public MultiMap(Map<K, Collection<V>> delegate, Class<? extends Collection> collectionClass) {
        this.delegate = delegate;
        // Unchecked cast from the raw class, so the element type is not verified at runtime;
        // createCollection also needs the class to have an accessible no-argument constructor.
        this.collectionClass = (Class<? extends Collection<V>>) collectionClass;
    }

    public Collection<V> addValue(K key, V value) {
        Collection<V> collection = delegate.get(key);
        if(collection == null) {
            collection = createCollection();
            this.delegate.put(key, collection);
        }

        collection.add(value);
        return collection;
    }

    public void removeValue(K key, V value) {
        Collection<V> collection = delegate.get(key);

        // The size check runs only after a successful remove, so removing the last value of a key
        // also removes the key itself.
        if(collection != null && collection.remove(value) && collection.size() == 0) {
            delegate.remove(key);
        }
    }

    protected Collection<V> createCollection() {
        try {
            // Reflection failures are rethrown unchecked; subclasses can override this method to
            // build collections another way.
            return collectionClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Delegation methods follow here
    @Override public int size() { return delegate.size(); }
    @Override public boolean isEmpty() { return delegate.isEmpty(); }
    @Override public Collection<V> put(K key, Collection<V> value) { return delegate.put(key, value); }
    @Override public boolean containsKey(Object key) { return delegate.containsKey(key); }
    @Override public boolean containsValue(Object value) { return delegate.containsValue(value); }
    @Override public Collection<V> get(Object key) { return delegate.get(key); }

    public V getFirst(K key) {
        Collection<V> collection = delegate.get(key);
        // Returns null both for an absent key and for an empty collection, such as one stored
        // through put; otherwise it returns the first element in the collection's iteration order.
        if(collection != null && collection.size() != 0) {
            return collection.iterator().next();
        }

        return null;
    }

    @Override public Collection<V> remove(Object key) { return delegate.remove(key); }
    @Override public void putAll(Map<? extends K, ? extends Collection<V>> m) { delegate.putAll(m); }
    @Override public void clear() { delegate.clear(); }
    @Override @NotNull public Set<K> keySet() { return delegate.keySet(); }
    @Override @NotNull public Collection<Collection<V>> values() { return delegate.values(); }
    @Override public Set<Entry<K, Collection<V>>> entrySet() { return delegate.entrySet(); }

    @Override public String toString() {
        return entrySet().toString();
    }
}
