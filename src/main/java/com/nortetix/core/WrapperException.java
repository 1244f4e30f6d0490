package com.nortetix.core;

import org.jetbrains.annotations.NotNull;

/**
 * An unchecked exception that wraps another throwable.
 */
public final class WrapperException extends RuntimeException {

	public WrapperException(@NotNull Throwable cause) {
		super(cause);
	}
}
