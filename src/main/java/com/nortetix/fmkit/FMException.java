/*
 * Checked exception carrying a short error code. The message is the bare code, or "(code):
 * message" when text is given, e.g. code 5 with "x" gives "(5): x".
 */
package com.nortetix.fmkit;

public class FMException extends Exception {
	private short errorCode;
	/**
	 * Stays null when only a code is supplied.
	 */
	private String errorMessage;

	public static final short UNKNOWN_ERROR = -1;
	public static final short UNLICENSED = -11;

	public FMException(short errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public FMException(short errorCode, String errorMessage) {
		super("(" + String.valueOf(errorCode) + "): " + errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public short getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
