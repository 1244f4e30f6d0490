package com.nortetix.fm;

/**
 * Thrown when clipboard data is valid XML but not any FileMaker clipboard type.
 */
public class InvalidClipboardException extends Exception {
	public InvalidClipboardException(String message) {
		super(message);
	}
}
