/*
 * Parses editor text with Integer.valueOf, so "2147483648" overflows and is rejected.
 */
package com.nortetix.swing.editors;

public class IntegerEditor extends NumberEditor {
	@Override
	protected Number parseNumber(String str) throws NumberFormatException {
		return Integer.valueOf(str);
	}
}
