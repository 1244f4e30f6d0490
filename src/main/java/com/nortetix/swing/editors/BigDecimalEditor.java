/*
 * Parses editor text as a BigDecimal, keeping its scale, so "1.50" has scale 2.
 */
package com.nortetix.swing.editors;

import java.math.BigDecimal;

public class BigDecimalEditor extends NumberEditor {
	@Override
	protected Number parseNumber(String str) throws NumberFormatException {
		return new BigDecimal(str);
	}
}
