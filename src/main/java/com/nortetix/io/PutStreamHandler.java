/*
 * Performs an HTTP PUT over a raw plain or TLS socket. openConnection returns a PutURLConnection,
 * whose getOutputStream connects on demand, writes the request line and headers, and returns a
 * stream for the body. Closing that stream flushes it and calls getInputStream, which parses the
 * status line and headers into parallel key and value lists and wraps the rest of the socket input
 * as the response body. The closedOutput and closedResponse flags, together with doInput and
 * doOutput, decide which of the two close calls shuts the shared socket.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stream handler for HTTP PUT
 */
public class PutStreamHandler extends URLStreamHandler {
	/**
	 * Ends each line of the request head, and is the token that ends each header line when the
	 * response is read.
	 */
	private static final String CRLF = new String(new char[] {'\r', '\n'});

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new PutURLConnection(u);
	}

	public static class PutURLConnection extends HttpURLConnection {
		/**
		 * -1 means no Content-Length header is sent. Either fixed-length method must set it before
		 * getOutputStream, because the head is written there.
		 */
		private long requestContentLength = -1;
		/**
		 * Taken from the response's Content-Length header, and stays -1 when none arrives.
		 */
		private long contentLength = -1;
		private Socket socket;
		private OutputStream outputStream;
		private InputStream responseStream;
		private boolean closedResponse = false;
		private boolean closedOutput = false;
		/**
		 * Stays 0 until a status line is parsed, and validateResponseCode lets 0 through.
		 */
		private short responseCode = 0;
		/**
		 * Parallel to headerValues. Index 0 holds a null key with the whole status line as its
		 * value, and later indexes hold response headers in arrival order.
		 */
		private ArrayList<String> headerKeys = new ArrayList<String>(8);
		private ArrayList<String> headerValues = new ArrayList<String>(8);

		public PutURLConnection(URL u) {
			super(u);
			// With input off, closing the body stream disconnects at once. getInputStream turns
			// input on for an error status, so the socket stays open for getErrorStream.
			this.setDoInput(false);
			this.setDoOutput(true);
		}

		@Override
		public void disconnect() {
			try {
				// Closes the one socket shared by the request and response streams, rethrowing any
				// IOException unchecked.
				this.socket.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public void setFixedLengthStreamingMode(int contentLength) {
			// The value must be set before getOutputStream writes the head, or it is ignored.
			this.setFixedLengthStreamingModeLong(contentLength);
		}

		@Override
		public void connect() throws IOException {
			// setRequestMethod("PUT") must be called first, since HttpURLConnection defaults to
			// GET.
			if (!"PUT".equalsIgnoreCase(getRequestMethod()))
				throw new IllegalStateException("This stream handler can only perform PUT operations. Set the request method to PUT.");
			boolean ssl = "https".equals(this.getURL().getProtocol());		
			int port = this.getURL().getPort();
			if (port == -1) {
				if (ssl) {
					port = 443;
				} else {
					port = 80;
				}
			}
			if (ssl) {
				// The socket is created unconnected so the connect timeout below also applies to
				// TLS. The handshake then runs on the first read or write.
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
				sslSocket.setUseClientMode(true);
				this.socket = sslSocket;
			} else {
				this.socket = new Socket();
			}
			// Set before connecting. Per Socket semantics, 0 means wait indefinitely, for both
			// timeouts.
			this.socket.setSoTimeout(this.getReadTimeout());
			this.socket.connect(new InetSocketAddress(this.getURL().getHost(), port), this.getConnectTimeout());
		}
		
		public void setFixedLengthStreamingModeLong(long contentLength) {
			this.requestContentLength = contentLength;
		}
		
		@Override
		public OutputStream getOutputStream() throws IOException {
			if (this.socket == null) {
				this.connect();
			}
			// The head is written once, and later calls return the same stream.
			if (this.outputStream == null) {
				OutputStream socketOut = new BufferedOutputStream(this.socket.getOutputStream(), 8192);
				// write out HTTP headers
				StringBuilder sb = new StringBuilder();
				sb.append("PUT ").append(this.getURL().getFile()).append(" HTTP/1.1").append(CRLF);
				// Copied into a mutable map so headers can be added or replaced below. HashMap
				// gives no fixed header order.
				HashMap<String, List<String>> headers = new HashMap<String, List<String>>(this.getRequestProperties());
				if (!headers.containsKey("host"))
					headers.put("host", Collections.singletonList(this.getURL().getHost()));
				// Overrides any caller value, so each exchange uses its own socket.
				headers.put("Connection", Collections.singletonList("Close"));
				// Written only when a fixed length was set. setChunkedStreamingMode refuses
				// chunked encoding.
				if (this.requestContentLength != -1)
					headers.put("Content-Length", Collections.singletonList(String.valueOf(this.requestContentLength)));
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					for (String value : entry.getValue()) {
						sb.append(entry.getKey()).append(": ").append(value).append(CRLF);
					}				
				}
				sb.append(CRLF);
				// The head stays in the 8192-byte buffer, and body bytes written by the caller
				// follow it there.
				socketOut.write(sb.toString().getBytes("ASCII"));
				outputStream = new FilterOutputStream(socketOut) {
					@Override
					public void close() throws IOException {
						// Without this flush, body bytes could still sit in the buffer while the
						// response is awaited.
						this.flush();
						// this will force the response to be read
						try {
							// Parsing here stores responseCode. A failing status only surfaces
							// later through getResponseCode or getErrorStream.
							getInputStream();
						} catch (IOException e) {}
						PutURLConnection.this.closedOutput = true;
						// closing the output stream closes the connection unless input is enabled
						// and the response stream has not been closed yet
						if (!PutURLConnection.this.doInput || PutURLConnection.this.closedResponse) {
							PutURLConnection.this.disconnect();
						}
					}
				};
			}
			return outputStream;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			if (this.socket == null) {
				this.connect();
			}
			// Parsed once; later calls reuse responseStream and only rerun the status check.
			if (this.responseStream == null) {
				BufferedInputStream socketStream = new BufferedInputStream(this.socket.getInputStream());
				// read HTTP headers
				if (this.socket == null) {
					this.connect();
				}
				// Each search result is taken as one line, then trimmed. The first line is the
				// status line, and an empty one ends the head.
				TokenScanner tokenScanner = new TokenScanner(socketStream);
				byte[] token = CRLF.getBytes();
				headerLoop : while (true) {
					String eachHeader = new String(tokenScanner.search(token), "ASCII").trim();
					if (eachHeader.length() == 0) {
						// an empty line signifies the end of headers;
						// a content length of 0 means there is no body to read
						if (this.contentLength == 0) {
							this.responseStream = new ByteArrayInputStream(new byte[0]);
						} else {
							// Its close does not close the wrapped socket stream. It only marks
							// the response as done.
							this.responseStream = new FilterInputStream(socketStream) {
								@Override
								public void close() throws IOException {
									closedResponse = true;
									// closing the input stream closes the connection unless output is enabled
									// and the output stream has not been closed yet
									if (!doOutput || closedOutput) {
										disconnect();
									}
								}
							};
						}
						break headerLoop;
					} else if (this.headerKeys.size() == 0) {
						StringTokenizer st = new StringTokenizer(eachHeader, " ");
						st.nextToken(); // discard first token
						// For "HTTP/1.1 201 Created" the code is 201, and nextToken("") takes the
						// rest, so responseMessage becomes "Created".
						this.responseCode = Short.valueOf(st.nextToken());
						responseMessage = st.nextToken("").trim(); // response description
						headerKeys.add(null);
						headerValues.add(eachHeader);
					} else {
						int colon = eachHeader.indexOf(':');
						String key = eachHeader.substring(0, colon).trim();
						String value = eachHeader.substring(colon + 1).trim();
						headerKeys.add(key);
						headerValues.add(value);
						if ("content-length".equalsIgnoreCase(key)) {
							// A later Content-Length header replaces an earlier one.
							this.contentLength = Long.valueOf(value);
						}
					}
				}
			}		
			// Runs on every call, so a cached error response keeps throwing.
			try {
				this.validateResponseCode();
			} catch (IOException e) {
				// enable input so the response body can be read as the error stream
				this.setDoInput(true);
				throw e;
			}
			return responseStream;
		}

		@Override
		public InputStream getErrorStream() {
			// Does not read the response itself. Before parsing, the code is 0, so this returns
			// null.
			try {
				this.validateResponseCode();
			} catch (IOException e) {
				return responseStream; // an error status means the response body is the error stream
			}
			return null;
		}
		
		private void validateResponseCode() throws IOException {
			// Codes 200 to 399 pass, e.g. 201 and 302, and so does 0.
			if ((this.responseCode < 200 || this.responseCode >= 400) && this.responseCode != 0) {
				// 404 becomes FileNotFoundException carrying the URL; other failures become a
				// plain IOException.
				if (this.responseCode == 404)
					throw new FileNotFoundException(this.url.toExternalForm());
				throw new IOException("Received HTTP status code " + this.responseCode);
			}
		}
		
		@Override
		public String getHeaderFieldKey(int n) {
			// Index 0 gives null for the status line, and an index past the last header throws
			// IndexOutOfBoundsException.
			return this.headerKeys.get(n);
		}

		@Override
		public String getHeaderField(int n) {
			return this.headerValues.get(n);
		}
		
		@Override
		public int getResponseCode() {
			try {
				// Forces the response to be parsed. An error status is swallowed because the code
				// is already stored.
				this.getInputStream();
			} catch (IOException e) {}
			return this.responseCode;
		}
		
		@Override
		public void setChunkedStreamingMode(int chunklen) {
			throw new IllegalArgumentException("Chunked streaming is not supported by this implementation.");
		}

		@Override
		public String getHeaderField(String name) {
			if (name == null) return null;
			// Scans backwards, so with repeated headers the last value wins. Matching ignores case
			// and never hits the null status-line key.
			for (int i = headerKeys.size() - 1; i >= 0; i--) {
				if (!name.equalsIgnoreCase(headerKeys.get(i))) continue;
				return this.headerValues.get(i);
			}
			return null;
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			// Values are grouped per key in arrival order, and the status line appears under the
			// null key.
			LinkedHashMap<String, List<String>> result = new LinkedHashMap<String, List<String>>(this.headerKeys.size());
			for (int n = 0; n < this.headerKeys.size(); n++) {
				String key = this.headerKeys.get(n);
				String value = this.headerValues.get(n);
				List<String> subList = result.get(key);
	    		if (subList == null) {
	    			subList = new ArrayList<String>(1);
	    			result.put(key, subList);
	    		}
	    		subList.add(value);
			}
			return result;
		}
		
		@Override
		public int getContentLength() {
			// Narrowed to int, and -1 when the response had no Content-Length or has not been
			// read.
			return (int) this.contentLength;
		}
	}
}
