package com.nortetix.fmkit.unicode;

import com.ibm.icu.text.UnicodeDecompressor;

/**
 * Expands text compressed with the Standard Compression Scheme for Unicode (SCSU, Unicode Technical
 * Standard #6). The work is done by ICU4J, whose decoder skips reserved tags and drops an incomplete
 * sequence at the end of the input rather than reporting them.
 */
public class Expand {
	public String expand(byte[] bytes) throws EndOfInputException, IllegalInputException {
		try {
			return UnicodeDecompressor.decompress(bytes);
		} catch (RuntimeException e) {
			throw new IllegalInputException("Not valid SCSU input: " + e, e);
		}
	}
}
