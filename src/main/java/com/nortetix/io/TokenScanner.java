package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TokenScanner {
	private BufferedInputStream input;
	
	public TokenScanner(BufferedInputStream input) {
		this.input = input;
	}
	
	public byte[] search(byte[] stopSequence) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final int length = stopSequence.length;
		// a pointer to the current byte 
		int n = 0;
		while (n < length) {
			int read = input.read();
			if (read == -1) break; // end of the stream
			byte eachByte = (byte) read;
			// whatever we read, we write out to the output
			baos.write(eachByte);
			if (eachByte == stopSequence[n]) {
				n ++;
			} else {
				if (n > 0) n = 0; // reset if we were partway into the stop sequence
			}
		}
		return baos.toByteArray();
	}
}
