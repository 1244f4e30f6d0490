/*
 * Parses editor text as an unbounded BigInteger; any decimal point makes it throw
 * NumberFormatException.
 */
package com.nortetix.swing.editors;

import java.math.BigInteger;

public class BigIntegerEditor extends NumberEditor {
	@Override
	protected Number parseNumber(String str) throws NumberFormatException {
		return new BigInteger(str);
	}
}
