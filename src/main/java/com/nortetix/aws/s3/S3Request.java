/*
 * Base for S3 requests: subclasses open connections and set headers. This class builds URLs that
 * honour an optional endpoint override and computes the HMAC-SHA1 signature. The signature is
 * built from a canonical string: method, Content-MD5, Content-Type, a date line or expiry seconds,
 * sorted x-amz headers, and the resource. The signer then signs that string.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

abstract class S3Request<T extends S3Request<T>> extends AwsRequest<T> {
	private final static Logger log = Logger.getLogger(S3Request.class.getName());
	/** Optional base URL (e.g. http://127.0.0.1:9000) that replaces the amazonaws.com hosts; unset, nothing changes. */
	static final String ENDPOINT = System.getProperty("com.nortetix.aws.s3.endpoint");

	static URL s3Url(boolean ssl, String awsHost, String pathAndQuery) throws MalformedURLException {
		return ENDPOINT == null ? new URL(ssl ? "https" : "http", awsHost, pathAndQuery) : new URL(ENDPOINT + pathAndQuery);
	}

	S3Request(Signer signer) {
		super(signer);
	}

    protected abstract HttpURLConnection openConnection(String method, @Nullable byte[] payload) throws IOException;

    protected abstract T setRequestProperty(String key, String value);
	
	String generateS3Signature(@Nullable HttpURLConnection connection, String resourceString, @Nullable Date expirationDate) {
		// Without an expiration the date header is written to the connection. Without a connection
		// the presigned GET form is used, so at least one of the two is required.
		if (expirationDate == null && connection == null) throw new IllegalArgumentException("Either connection or expirationDate must be non-null.");
		
		StringBuilder canonicalString;
		if (connection == null) {
			// The two newlines stand for an empty Content-MD5 line and an empty Content-Type line.
			canonicalString = new StringBuilder("GET\n\n");
		} else {
			canonicalString = new StringBuilder(connection.getRequestMethod() + "\n" +
							stringOrEmpty(connection.getRequestProperty("Content-MD5")) + "\n" +
							stringOrEmpty(connection.getRequestProperty("Content-Type")));
		}

		// Connection-signed requests get an empty expires line and an x-amz-date header. The US
		// locale keeps day and month names in English. The header is added before the headers are
		// gathered below, so it is part of the canonical string.
		if (expirationDate == null) {
			canonicalString.append("\n");
			DateFormat httpDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
			connection.addRequestProperty("x-amz-date", httpDateFormat.format(System.currentTimeMillis()));
		} else {
			// Epoch seconds, matching the Expires query value.
			canonicalString.append("\n" + expirationDate.getTime() / 1000);
		}


		// The TreeMap sorts by lowercased name. Values are trimmed, stripped of newlines and
		// joined with commas, so " a " and "b" give "a,b". Names that differ only in case collapse
		// into one entry, and the later one wins.
		SortedMap<String, String> amzHeaders = new TreeMap<>();
		if (connection != null) {
			for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
				String headerName = entry.getKey().toLowerCase();
				if (headerName.startsWith("x-amz")) {
					StringBuilder sb = new StringBuilder();
					String delim = "";
					for (String value : entry.getValue()) {
						if (value == null) value = "";
						sb.append(delim).append(value.trim().replace("\n", ""));
						delim = ",";
					}
					amzHeaders.put(headerName, sb.toString());
				}
			}
		}
		for (Map.Entry<String, String> entry : amzHeaders.entrySet()) {
			canonicalString.append("\n" + entry.getKey() + ":" + entry.getValue());
		}
        // This newline separates the last header line, or the date line, from the resource path.
        canonicalString.append("\n");
		canonicalString.append(resourceString);
		String payload = canonicalString.toString();
		String result = getSigner().generateHmacSha1String(payload);
		log.finer("Generating signature for URL. Payload: "+payload);
		return result;
	}

	private String stringOrEmpty(String input) {
		return input == null ? "" : input;
	}
}
