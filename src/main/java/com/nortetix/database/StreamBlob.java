package com.nortetix.database;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class StreamBlob implements Blob {
	private final Callable<InputStream> streamFunction;
	private final long length;
	MessageDigest md;
	private StreamWrapper stream = null;

    public StreamBlob(Callable<InputStream> streamFunction, long length) {
    	this.streamFunction = streamFunction;
    	this.length = length;
		try {
			generateStream();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
    }
	
	public StreamBlob(InputStream stream, long length) {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		this.streamFunction = null;
		this.stream = new StreamWrapper(new DigestInputStream(stream, md));
		this.length = length;
	}

	class StreamWrapper extends FilterInputStream {
		long index = 0;
		boolean closed = false;

		protected StreamWrapper(InputStream in) {
			super(in);
		}

		@Override public int read() throws IOException {
			index++;
			return super.read();
		}

		@Override public int read(@NotNull byte[] b) throws IOException {
			int bytesRead = super.read(b);
			index += bytesRead;
			return bytesRead;
		}

		@Override public int read(@NotNull byte[] b, int off, int len) throws IOException {
			int result = super.read(b, off, len);
			index += result;
			return result;
		}

		@Override public long skip(long n) throws IOException {
			long result = super.skip(n);
			index += result;
			return result;
		}

		@Override public void close() throws IOException {
			// Read the stream to the end
			byte[] ignore = new byte[8192];
			while (stream.read(ignore) != -1);
			closed = true;
			super.close();
		}
	}

	private void generateStream() throws Exception {
		if (stream == null || stream.index != 0 || stream.closed) {
			if (stream != null && streamFunction == null) {
				if (stream.closed)
					throw new IOException("The InputStream has already been closed");
				else
					throw new IOException("The InputStream has already been read to position " + stream.index + "; cannot regenerate it.");
			}
			try {
				md = MessageDigest.getInstance("MD5");
			} catch(NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
			stream = new StreamWrapper(new DigestInputStream(streamFunction.call(), md));
		}
	}

	@Override public long length() {
		return length;
	}

	@Override public byte[] getBytes(long pos, int length) throws SQLException {
		try {
			if (stream.closed || pos < stream.index)
				generateStream();
			long skip = pos - stream.index;
			while (skip > 0) { skip -= stream.skip(skip); }
			byte[] result = new byte[length];
			int bytesRead = 0;
			int chunkSize;
			while (bytesRead < length) {
				chunkSize = stream.read(result, bytesRead, length - bytesRead);
				bytesRead += chunkSize;
			}
			return result;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override public InputStream getBinaryStream() throws SQLException {
		try {
			generateStream();
			return stream;
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

	public String getMD5() throws IOException {
		byte[] digest = md.digest();
        // Create Hex String
        StringBuilder tmpHash = new StringBuilder(32);
        for (byte eachByte : digest)
            tmpHash.append(Integer.toString(( eachByte & 0xff) + 0x100, 16).substring(1));
        return tmpHash.toString();
	}

	@Override public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException("Searching for patterns is not supported");
	}

	@Override public long position(Blob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException("Searching for patterns is not supported");
	}

	@Override public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw new SQLFeatureNotSupportedException("StreamBlobs are not writeable");
	}

	@Override public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw new SQLFeatureNotSupportedException("StreamBlobs are not writeable");
	}

	@Override public OutputStream setBinaryStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException("StreamBlobs are not writeable");
	}

	@Override public void truncate(long len) throws SQLException {
		throw new SQLFeatureNotSupportedException("StreamBlobs are not writeable");
	}

	@Override public void free() throws SQLException {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override public InputStream getBinaryStream(long pos, long length) throws SQLException {
		try {
			if (stream == null || pos < stream.index)
				generateStream();
			long skip = pos - stream.index;
			while (skip > 0) { skip -= stream.skip(skip); }
			return stream;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
}
