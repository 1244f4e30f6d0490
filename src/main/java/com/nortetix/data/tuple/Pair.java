/*
 * Holds two values, either of which may be null; equals and hashCode compare both components by
 * value, so pairs can serve as map keys.
 */
package com.nortetix.data.tuple;

import java.util.Objects;

/**
 * An immutable pair of two values.
 */
public class Pair<A, B> {
	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Type arguments are erased at run time, so pairs compare by their contents alone.
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(a, other.a) && Objects.equals(b, other.b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
