/*
 * Declares a generic single-method contract that turns one In value into an Out result.
 */
package com.nortetix.shared;

public interface Function<In, Out> {
	public Out invoke(In input);
}
