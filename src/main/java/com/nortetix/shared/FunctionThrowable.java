package com.nortetix.shared;

/**
 * Exactly like {@link Function}, however, the invoke() method
 * may throw an Exception.
 */
@FunctionalInterface
public interface FunctionThrowable<In, Out> {
	public Out invoke(In input) throws Exception;
}
