/*
 * Checked exception for a canceled user action; the no-argument form sets a fixed message.
 */
package com.nortetix.exception;

public class UserCanceledException extends Exception {
	public UserCanceledException() {
		super("User canceled");
	}

	public UserCanceledException(String message) {
		super(message);
	}

	public UserCanceledException(String message, Throwable cause) {
		super(message, cause);
	}
}
