/*
 * FMTextReader is a java.io.Reader over an FMText, reading characters in chunks through
 * FMText.readData. It records the text length once, when it is constructed, and moves a character
 * pointer forward as reads and skips proceed. Close does nothing, so the underlying text is
 * untouched.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.IOException;
import java.io.Reader;

public class FMTextReader extends Reader {
	
	private FMText textPtr;
	private int length;
	private int pointer = 0;
	private PluginContext context;
	
	public FMTextReader(FMText textPtr, PluginContext context) {
		this.textPtr = textPtr;
		// The length is fixed here, so text appended afterwards is not visible to this reader.
		length = textPtr.getTextLength(context);
		this.context = context;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// The requested count is clamped to the array size and to the characters left; when
		// nothing remains the result is -1. For length 10 and pointer 8, a request for 5 reads 2.
		if (len > cbuf.length) {
			len = cbuf.length;
		}
		if (len > length - pointer) {
			len = length - pointer;
		}
		if (len == 0) {
			return -1;
		}
		textPtr.readData(cbuf, pointer, len, off, context);
		pointer += len;
		return len;
	}

	@Override
	public void close() throws IOException {
	}
	
	/**
	 * Moves forward by at most the remaining characters and returns the distance actually moved:
	 * from pointer 8 in a length-10 text, skip(5) moves 2.
	 */
	public long skip(int n) throws IOException {
		int newPointer = pointer + n;
		if (newPointer > length) {
			newPointer = length;
		}
		long result = newPointer - pointer;
		pointer = newPointer;
		return result;
	}
	
	public long getLength() {
		return length;
	}
}
