/*
 * Reads length-prefixed frames: a big-endian int byte count followed by that many bytes, which can
 * also be decoded as UTF-16LE text.
 */
package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class JackInputStream extends DataInputStream {
	public static final Logger log = Logger.getLogger(JackInputStream.class.getName());

	public JackInputStream(InputStream in) {
		super(in);
	}

	public String readUTF16String() throws IOException {
		return new String(readByteArray(), "UTF-16LE");
	}

	public byte[] readByteArray() throws IOException {
		int bytesLength = readInt();
		log.fine("About to read " + bytesLength + " bytes");

		byte[] buffer = new byte[bytesLength];
		int totalBytesRead = 0;

		// A single read may return fewer bytes than requested, so the loop keeps filling the
		// buffer until the count is reached. End of stream before then throws EOFException, a zero
		// length returns an empty array, and a negative length fails when the array is allocated.
		while (totalBytesRead != bytesLength) {
			int chunkSize = read(buffer, totalBytesRead, buffer.length - totalBytesRead);
			if (chunkSize == -1) {
				throw new EOFException("Expected to read " + bytesLength + " bytes, but only received " + totalBytesRead);
			}
			else {
				totalBytesRead += chunkSize;
			}
		}

		return buffer;
	}
}
