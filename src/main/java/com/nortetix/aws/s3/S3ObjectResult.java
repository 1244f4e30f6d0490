package com.nortetix.aws.s3;

import javax.mail.internet.MimeUtility;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class S3ObjectResult implements FileMetadata, Closeable {


	private final static Logger log = Logger.getLogger(S3ObjectResult.class.getName());
	private final HttpURLConnection connection;
	private final static TimeZone GMT = TimeZone.getTimeZone("GMT");
	private final String key;
	private final Long sizeOverride;
	private boolean didWrite = false;
	private InputStream inputStream = null;

	protected S3ObjectResult(HttpURLConnection connection, String key, @Nullable Long sizeOverride) {
		this.connection = connection;
		this.key = key;
		this.sizeOverride = sizeOverride;
	}

	public URL getURL() {
		return connection.getURL();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	/**
	 * Get the input stream for this result. Note calling this method will result in the connection being held open until close() is called on S3ObjectResult.
	 * Will throw an IllegalStateException if called more than once.
	 */
	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = connection.getInputStream();
			return inputStream;
		} else {
			throw new IllegalStateException("getInputStream() has already been called, it can only be called once!");
		}
	}

	/**
	 * Close the object result. This will close the input stream, if there was one.
	 */
	@Override
	public void close() throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
	}

	@Override
	public Date getLastModified() {
		String lastModifiedString = connection.getHeaderField("Last-Modified");
		if (lastModifiedString == null) {
			lastModifiedString = connection.getHeaderField("Date");
		}
		DateFormat rfc2616 = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
		rfc2616.setTimeZone(GMT);
		try {
			return rfc2616.parse(lastModifiedString);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long getSize() {
		if (sizeOverride == null) {
			return connection.getContentLength();
		} else {
			return sizeOverride;
		}
	}

	public boolean didWrite() {
		return didWrite;
	}

	public void setDidWrite(boolean didWrite) {
		this.didWrite = didWrite;
	}

	@Override
	public String getETag() {
		return connection.getHeaderField("ETag");
	}

	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return "S3ObjectResult{" +
				"key=" + key +
				", connection=" + connection +
				'}';
	}

	/**
	 * Reads a user metadata header (x-amz-meta-*) of this object.
	 *
	 * @param metadata The meta key to retrieve
	 * @return the metadata value, MIME-decoded (null if not present); the raw value if it cannot be decoded
	 */
	public String getMetaKey(String metadata) {
		String resultQuotedPrintable = connection.getHeaderField("x-amz-meta-" + metadata);
		if (resultQuotedPrintable == null) return null;
		try {
			return MimeUtility.decodeText(resultQuotedPrintable);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Could not decode quoted-printable text: '" + resultQuotedPrintable + "' for metadata '"+metadata+"' for S3 Object '"+key+"'");
			return resultQuotedPrintable;
		}
	}
	
}
