package com.nortetix.fmkit.unicode;

/**
 * The SCSU input could not be expanded.
 */
public class IllegalInputException extends Exception {
	public IllegalInputException(String message, Throwable cause) {
		super(message, cause);
	}
}
