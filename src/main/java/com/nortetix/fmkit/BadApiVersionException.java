/*
 * Checked exception that carries only a message and can be created only inside this package.
 */
package com.nortetix.fmkit;

class BadApiVersionException extends Exception {
	BadApiVersionException(String message) {
		super(message);
	}
}
