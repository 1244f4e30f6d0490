/*
 * Writes the frames JackInputStream reads: a big-endian int length followed by the raw bytes, with
 * strings encoded as UTF-16LE, so "hi" is written as length 4 then four bytes.
 */
package com.nortetix.fmkit;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JackOutputStream extends DataOutputStream {
	public JackOutputStream(OutputStream out) {
		super(out);
	}

	public void writeUTF16String(String string) throws IOException {
		writeByteArray(string.getBytes("UTF-16LE"));
	}

	public void writeByteArray(byte[] bytes) throws IOException {
		writeInt(bytes.length);
		write(bytes);
	}
}
