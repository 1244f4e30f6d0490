package com.nortetix.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 *
 * A wrapper for a reader that replaces every \r\n in the input with the given line separator
 * (by default the system line separator). A lone \n is returned as \r. If the line separator
 * is \r\n itself, the input is passed through unchanged.
 *
 */
public class CRLFConvertingReader extends PushbackReader {

	public static final String CRLF = "\r\n";


	/**
	 * Returns whether or not the line separator differs from \r\n, so that
	 * the input needs to be transformed.
	 *
	 *@return    The ConversionRequired value
	 */
	public final boolean isConversionRequired() {
		return !lineSeparator.equals(CRLF);
	}


	/**
	 *  Constructor for the CRLFConvertingReader object, using the system line separator
	 *
	 *@param  input  The reader to wrap
	 */
	public CRLFConvertingReader(Reader input) {
		this(input, System.getProperty("line.separator"));
	}


	/**
	 *  Constructor for the CRLFConvertingReader object
	 *
	 *@param  input          The reader to wrap
	 *@param  lineSeparator  What each \r\n is replaced with
	 */
	public CRLFConvertingReader(Reader input, String lineSeparator) {
		super(input, lineSeparator.toCharArray().length + 1);
		this.lineSeparator = lineSeparator;

		lineSeparatorChars = this.lineSeparator.toCharArray();

		buf = new char[lineSeparatorChars.length + 1];
		pos = lineSeparatorChars.length + 1;
	}


	private int readConverted() throws IOException {
		int ch;

		ch = super.read();
		if (ch != '\r') {
			if (ch == '\n') {
				return '\r';
			} else {
				return ch;
			}
		}

		ch = super.read();
		if (ch != '\n') {
			if (ch != -1) {
				unread(ch);
			}
			return '\r';
		}

		unread(lineSeparatorChars);
		ch = super.read();
		remaining--;

		return ch;
	}


	@Override
	public int read() throws IOException {
		//if line separator is CRLF, there's no conversion to do!
		if (!isConversionRequired()) {
			return super.read();
		}

		return readConverted();
	}


	@Override
	public int read(@NotNull char[] cbuf) throws IOException {
		return read(cbuf, 0, cbuf.length);
	}


	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int c, i, oldOff;

		if (!isConversionRequired()) {
			return super.read(cbuf, off, len);
		}

		if (len < 1) {
			return 0;
		}

		c = buf.length - pos;
		pos += c;
		remaining = len > c ? c : len;

		// when no more input is ready, read a single character only
		if (!ready()) {
			remaining = 1;
		}

		if ((c = readConverted()) == -1) {
			return -1;
		}
		oldOff = off;

		do {
			cbuf[off++] = (char) c;
		} while (--remaining > 0 && (c = readConverted()) != -1);

		return off - oldOff;
	}


	@Override
	public void unread(int c) throws IOException {
		super.unread(c);
		buf[--pos] = (char) c;
	}


	@Override
	public void unread(char[] cbuf, int off, int len) throws IOException {
		super.unread(cbuf, off, len);
		pos -= len;
		System.arraycopy(cbuf, off, buf, pos, len);
	}


	@Override
	public void close() throws IOException {
		super.close();
		buf = null;
	}


	@Override
	public long skip(long n) throws IOException {
		long result = super.skip(n);
		int avail = buf.length - pos;

		if (avail > 0) {
			if (n <= avail) {
				pos += n;
			} else {
				pos = buf.length;
			}
		}

		return result;

	}


	/**
	 *  The line separator that replaces \r\n. If it is equal to CRLF,
	 *  no conversion is done.
	 */
	private final String lineSeparator;
	private final char[] lineSeparatorChars;
	private int remaining = 0;
	private char[] buf;
	private int pos;
}
