/*
 * FMException subtype for calculation errors that adds no state and can only be created inside
 * this package.
 */
package com.nortetix.fmkit;

public class FmCalculationException extends FMException {
	FmCalculationException(short errorCode) {
		super(errorCode);
	}

	FmCalculationException(short errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
