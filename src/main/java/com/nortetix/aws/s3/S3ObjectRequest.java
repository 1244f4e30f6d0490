/*
 * Builds and signs HTTP connections for one S3 object, named by bucket and key, and builds
 * query-string presigned URLs for it. Subclasses queue headers through setRequestProperty into an
 * insertion-ordered map. openConnection copies those headers onto a fresh HttpURLConnection and
 * then signs it with Signature V4, so headers must be set before a connection is opened. The
 * object URL encodes each key segment, puts the bucket in the path, and targets the dual-stack
 * regional host or the configured endpoint. Presigned URLs use the HMAC-SHA1 signature from
 * S3Request.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.Signer;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.PutStreamHandler;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jetbrains.annotations.Nullable;

/**
 * Common logic for S3 update/get object requests.
 * @param <T> the subclass of S3Request of which this class is a subclass
 */
abstract class S3ObjectRequest<T extends S3ObjectRequest<T>> extends S3Request<T> {
	/**
	 * Kept in insertion order and replayed onto every connection this request opens, so a header
	 * set once also applies to later connections.
	 */
	private final Map<String, String> requestHeaders = new LinkedHashMap<>(); 
	private final static long FIVE_GIGS = 1024L * 1024 * 1024 * 5;

	private final boolean ssl;
	private final String bucketName;
	private final String key;
	
	public S3ObjectRequest(Signer signer, boolean ssl, String bucketName, String key) {
		super(signer);
		// Bucket and key both form the URL path, so an empty value for either is rejected here
		// rather than producing a malformed path.
		if (StringUtils.isEmpty(bucketName)) throw new IllegalArgumentException("Bucket name is empty; this is required");
		if (StringUtils.isEmpty(key)) throw new IllegalArgumentException("filename key is empty; this is required");
		this.ssl = ssl;
		this.bucketName = bucketName;
		this.key = key;
	}

	@SuppressWarnings("unchecked")
    @Override
	protected T setRequestProperty(String key, String value) {
		// A null value deletes the header, which lets callers clear a property set earlier. The
		// unchecked self-cast returns the concrete subclass for chaining.
		if (value != null) {
			requestHeaders.put(key, value);
		} else {
			requestHeaders.remove(key);
		}
		return (T) this;
	}
	
	protected Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}
	
	@Override
	protected HttpURLConnection openConnection(String method, @Nullable byte[] payload) throws IOException {
		// This overload only serves bodiless requests. The size of -1 makes the overload below
		// take its empty-payload signing branch.
		if (payload != null) throw new IllegalArgumentException("Payload should always be null for this method");
		return openConnection(-1, method);
	}
	
	protected HttpURLConnection openConnection(long dataSize, String method) throws IOException {
		URL theUrl = getUrl();
		// Sizes beyond int range rebuild the URL with PutStreamHandler, so that handler rather
		// than the default one creates the connection.
		if (dataSize > Integer.MAX_VALUE) {
			theUrl = new URL(theUrl, "", new PutStreamHandler());
		}
		HttpURLConnection result = (HttpURLConnection)theUrl.openConnection();
		// 10 seconds to connect, 30 seconds between reads.
		result.setConnectTimeout(10000);
		result.setReadTimeout(30000);
		result.setRequestMethod(method);
		result.setUseCaches(false);
		// Queued headers are applied before either signing call below.
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			result.setRequestProperty(entry.getKey(), entry.getValue());
		}
		
		// A size of 0 or -1 signs with the hex SHA-256 of empty input. A positive size selects
		// streaming mode: the literal STREAMING content hash, aws-chunked encoding, the real byte
		// count (1048576 gives x-amz-decoded-content-length "1048576"), and true as the last
		// signer argument.
		if (dataSize <= 0) {
			// sign using the hash of an empty payload
			result.addRequestProperty("x-amz-content-sha256", EncryptionUtils.toHex(EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(new byte[0]))));
			getSigner().signRequestV4(result, getRegion(), "s3", getAllParams(), null, false);
		} else {
			result.addRequestProperty("x-amz-content-sha256", "STREAMING-AWS4-HMAC-SHA256-PAYLOAD");
			result.addRequestProperty("Content-Encoding", "aws-chunked");
			result.addRequestProperty("x-amz-decoded-content-length", String.valueOf(dataSize));
			getSigner().signRequestV4(result, getRegion(), "s3", getAllParams(), null, true);
		}
		
		return result;
	}
	
	protected URL getUrl() throws MalformedURLException {
		return getUrl(true);
	}
	
	private URL getUrl(boolean urlEncode) throws MalformedURLException {
		StringBuilder sb;
		String pathSeparator;
		if (urlEncode) {
			// Key length plus 12 leaves some headroom for escape sequences.
			sb = new StringBuilder(key.length() + 12);
			// With returnDelims set to true, each "/" comes back as its own token. For example, "a
			// b/c" yields "a b", "/", "c"; only non-slash tokens are encoded, and leading or
			// doubled slashes are kept.
			StringTokenizer st = new StringTokenizer(key, "/", true);

			// encode each path segment, keeping the '/' separators as they are
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if ("/".equals(token)) {
					sb.append(token);
				} else {
					sb.append(AwsUrlEncoder.encode(token));
				}
			}
		} else {
			sb = new StringBuilder(key);
		}
		String path = sb.toString();
		// Prevents a doubled slash. With bucket "b", key "x/y" gives "/b/x/y" and key "/x" gives
		// "/b/x".
		pathSeparator = path.startsWith("/") ? "" : "/";
		String file = "/"+bucketName+pathSeparator+path;
		return s3Url(ssl, "s3.dualstack." + getRegion().code + ".amazonaws.com", file);
	}
	
	public URL generatePresignedUrl(Date expirationDate) throws IOException {
		URL theUrl = getUrl(true);
		// Any "%2F" in the URL text becomes a literal slash before signing, so the signed path is
		// the same as the path in the returned URL.
		theUrl = new URL(theUrl.toExternalForm().replace("%2F", "/"));

		// A null connection selects the presigned GET form of the canonical string, keyed to the
		// expiration time.
		String signature = generateS3Signature(null, theUrl.getPath(), expirationDate);
		// Expires is in epoch seconds with the remainder truncated, so 90000 ms becomes "90".
		String expirationString = String.valueOf(expirationDate.getTime() / 1000);
		// The signature is URL-encoded as UTF-8 so reserved characters survive in the query
		// string.
		return new URL(theUrl.toExternalForm() + "?AWSAccessKeyId=" + getSigner().getAccessKey() + "&Expires=" + expirationString + "&Signature=" + URLEncoder.encode(signature, "utf-8"));
	}

	protected boolean isSsl() {
		return ssl;
	}

	protected String getBucketName() {
		return bucketName;
	}

	protected String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return "S3ObjectRequest{" +
				"bucketName='" + bucketName + '\'' +
				", key='" + key + '\'' +
				", requestHeaders=" + requestHeaders +
				"} " + super.toString();
	}

}
