/*
 * Splits a stream into chunks ending at a byte token. Reads pass through byte by byte, counting
 * matched token bytes in tokenMark. Once the whole token has passed, every read reports -1 until
 * nextChunk resets the count, and the token bytes are delivered as part of the chunk.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream that reports end of stream once the given token has been read.
 */
public class TokenScanningInputStream extends InputStream {
	
	private final InputStream input;
	private final byte[] token;
	private int tokenMark = 0;
	private final int tokenLength;
	private boolean isMoreDataAvailable = true;
	
	public TokenScanningInputStream(BufferedInputStream input, byte[] token) {
		this.input = input;
		this.token = token;
		this.tokenLength = token.length;
	}

	@Override
	public int read() throws IOException {
		// With an empty token, every read reports end of stream.
		if (tokenMark == tokenLength) return -1;
		int result = input.read();
		if (result != token[tokenMark]) {
			tokenMark = 0;
		} else {
			tokenMark++;
		}
		if (result == -1) isMoreDataAvailable = false;
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// With token "\r\n" and input "ab\r\ncd", this returns "ab\r\n" (4 bytes), then -1. After
		// nextChunk it returns "cd" (2 bytes), the underlying end clears isMoreDataAvailable, and
		// the next nextChunk returns false.
		if (tokenMark == tokenLength) return -1;
		int endMark = off + len;
		// Clamped to the array's length instead of throwing.
		if (endMark > b.length) endMark = b.length;
		int n;
		for (n = off; n < endMark; n++) {
			int eachByte = this.read();
			if (eachByte == -1) {
				if (n == off) return -1; // no data read
				break;
			}
			b[n] = (byte) eachByte;
		}
		return n - off;
	}

	public boolean nextChunk() {
		// Returns false once the underlying stream has ended.
		tokenMark = 0;
		return isMoreDataAvailable;
	}

	@Override
	public void close() throws IOException {
		input.close();
		super.close();
	}
	
}
