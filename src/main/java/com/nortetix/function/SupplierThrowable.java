/*
 * Adapts code that may throw any exception to Supplier, rethrowing every failure from getThrowable
 * wrapped in a CompletionException.
 */
package com.nortetix.function;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public abstract class SupplierThrowable<R> implements Supplier<R> {
	
	@Override
	public final R get() {
		try {
			return getThrowable();
		}
		catch (Throwable throwable) {
			throw new CompletionException(throwable);			
		}
	}
	
	public abstract R getThrowable() throws Throwable;
	
	
}
