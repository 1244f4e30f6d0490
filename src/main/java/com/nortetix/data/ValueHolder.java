package com.nortetix.data;

/**
 * A simple mutable holder, allowing code inside blocks such as anonymous classes to modify a value.
 */
public class ValueHolder<E> {

    E value;

    public E get() { return value; }
    public void set(E newValue) { this.value = newValue; }
}
