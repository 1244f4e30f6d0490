/*
 * Functional contract that maps a value of type T to an int score.
 */
package com.nortetix.function;

@FunctionalInterface
public interface Scorer<T> {

	int getScore(T obj);
}
