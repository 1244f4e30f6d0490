/*
 * Detects once, at class load, whether Java assertions are enabled, by running an always-failing
 * assert and catching its error.
 */
package com.nortetix.infrastructure;

public class AssertUtils {

	private static final Boolean assertionsEnabled;
	static {
		boolean result;
		try {
			assert(false);
			result = false;
		}
		catch (AssertionError e) {
			result = true;
		}
		assertionsEnabled = result;
	}
	
	public static boolean isAssertionsEnabled() {
		return assertionsEnabled;
	}
	
	
}
