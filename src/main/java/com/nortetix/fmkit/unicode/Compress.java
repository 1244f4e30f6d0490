package com.nortetix.fmkit.unicode;

import com.ibm.icu.text.UnicodeCompressor;

/**
 * Compresses text with the Standard Compression Scheme for Unicode (SCSU, Unicode Technical
 * Standard #6). The work is done by ICU4J.
 */
public class Compress {
	public byte[] compress(String text) {
		return UnicodeCompressor.compress(text);
	}
}
