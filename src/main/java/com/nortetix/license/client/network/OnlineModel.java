/*
 * Checks a product license against a remote license server over HTTP with OkHttp. contactServer
 * sends a GET heartbeat when given a session ID, and falls back to a POST handshake carrying an
 * XML registration document if there was no session or the heartbeat did not return 200. The
 * LicenseSuccess and LicenseFailure response headers decide the outcome, and the session and
 * heartbeat headers supply the session ID and a new interval. A success stores the license key and
 * last response and sets the connected flag, which close later checks before sending a disconnect.
 * createHttpRequest builds every request, adding the query parameters and headers.
 */
package com.nortetix.license.client.network;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.jetbrains.annotations.Nullable;

/**
 * Handles communication between the client and the license check server.
 */
public class OnlineModel
{
	private static final Logger log = Logger.getLogger(OnlineModel.class.getName());
	/**
	 * Each action name becomes the path that createHttpRequest appends directly to serverBaseUrl;
	 * the heartbeat name is also the response header read for a new interval.
	 */
	private static final String ACTION_HANDSHAKE = "handshake";
	private static final String ACTION_HEARTBEAT = "heartbeat";
	private static final String ACTION_DISCONNECT = "disconnect";
	/** Url of servlet which processes license requests. */
	private final URL serverBaseUrl;
	/** Information about the product for the license check. */
	private final LicenseParams params;
	/** Heartbeat interval; replaced by the value the license server sends in its heartbeat header. */
	private int _heartbeat = 40000;
	/** What license key was used in this session?  may be null initially. */
	public String _licenseKey;
	/** What was the last response handled by the license model? May be null initially. */
	private String _lastResponse;
	/**
	 * One client is shared by every request this instance sends, including disconnects.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder().build();

	/**
	 * Set only after a LicenseSuccess response, so close sends a disconnect only for a session the
	 * server accepted.
	 */
	private boolean connected;

	public OnlineModel(LicenseParams params)
	{
		// The trailing slash is needed because createHttpRequest joins the action onto this string
		// without a separator.
		this(params, "https://licensecheck.examplesoft.example/WSMRegister/LicenseCheck/");
	}

	OnlineModel(LicenseParams params, String spec)
	{
		log.info("OnlineModel is using OkHTTP OnlineModel");
		this.params = params;
		serverBaseUrl = IOUtils.toUrl(spec);
	}

	/**
	 * Contacts the licensing server to check for acknowledgement of the
	 * supplied license key. If a sessionId is passed, then the method uses it to
	 * perform a heartbeat with the existing session. If the heartbeat fails,
	 * the method does a handshake with the licensing server instead.
	 *
	 * @param optionalSessionId existing session to send a heartbeat for, or null
	 * @return the session ID to use for subsequent requests
	 * @throws IOException if the server cannot be reached or returns an unexpected response
	 */
	public String contactServer(@Nullable String optionalSessionId) throws IOException, InvalidLicenseException
	{
		// A handshake is the default; only a heartbeat answered with HTTP 200 clears it.
		boolean doHandshake = true;
		String response = null;
		Response httpResponse = null;

		Request request = null;
		if(optionalSessionId != null)
		{
			// No post arguments makes this a GET, and the session ID is sent as a header.
			request = createHttpRequest(serverBaseUrl, ACTION_HEARTBEAT, 6000, optionalSessionId, null, params.updateFromDatabaseOnEveryRequest);
			log.fine("Connecting to server URL " + request.url() + " for heartbeat request");
			try
			{
				httpResponse = client.newCall(request).execute();
				final ResponseBody responseBody = httpResponse.body();
				try
				{
					response = responseBody == null ? null : responseBody.string();
					// Any other status, such as 401, keeps doHandshake true; the body is still
					// read and closed first.
					doHandshake = httpResponse.code() != 200; //If error code like 401 do doHandShake.
				}
				finally
				{
					if (responseBody != null) {
						responseBody.close();
					}
				}
			}
			// if heartbeat fails for any reason with IOException then doHandshake
			catch (IOException e)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.log(Level.FINE, "Error sending heartbeat request; will switch to initial handshake", e);
				}
			}
		}

		if(doHandshake)
		{
			Registration reg = params.registration;
			// Registration fields go in a fixed tag order; a null build date or null extra fields
			// become empty elements, and dates are sent as epoch milliseconds from getTime.
			String postArgs = "<LicenseCheck>" +
				"<RegisteredTo>" + reg.getCompanyName() + "</RegisteredTo>" +
				"<LicenseKey>" + reg.getLicenseKey() + "</LicenseKey>" +
				"<ProductCode>" + reg.getStoreNumber() + "</ProductCode>" +
				"<MajorVersion>" + reg.getMajorVersion() + "</MajorVersion>" +
				"<MinimumMajorVersion>" + reg.getMinimumMajorVersion() + "</MinimumMajorVersion>" +
				"<BuildDate>" + (reg.getBuildDate()==null ? "" : reg.getBuildDate().getTime()) + "</BuildDate>" +
				"<MajorReleaseDate>" + (reg.getBuildDate()==null ? "" : reg.getBuildDate().getTime()) + "</MajorReleaseDate>" +
				"<VersionString>" + reg.getVersionName() + "</VersionString>" +
				"<ExtraInfo>" + (params.extraInfo==null ? "" : params.extraInfo) + "</ExtraInfo>" +
				"<FmEnvironment>" + (params.fmEnvironment==null ? "" : params.fmEnvironment) + "</FmEnvironment>" +
				"</LicenseCheck>";

			// The old session ID, if any, is still sent as a header on the handshake after a
			// failed heartbeat.
			request = createHttpRequest(serverBaseUrl, ACTION_HANDSHAKE, 46000, optionalSessionId, postArgs, params.updateFromDatabaseOnEveryRequest);
			log.fine("Connecting to server URL " + request.url() + " to send initial license check and validate license key");
			try
			{
				//Let's make sure we only have one open at a time
				if(httpResponse != null)
				{
					httpResponse.close();
				}
				httpResponse = client.newCall(request).execute();
				final ResponseBody responseBody = httpResponse.body();
				try
				{
					response = responseBody == null ? null : responseBody.string();
				}
				finally
				{
					if (responseBody != null)
					{
						responseBody.close();
					}
				}
			}catch(IOException e)
			{
				// A localhost target becomes an IllegalStateException rather than an IOException,
				// so callers see it as a build problem and not a network outage.
				URI uri = request.url().uri();
				if ("localhost".equals(uri.getHost()))
				{
					throw new IllegalStateException("This build of MirrorSync is in development mode, and cannot communicate with the license server. " +
						"Please contact ExampleSoft for a production build.", e);
				}
				throw new IOException("Error while connecting to " + uri, e);
			}
		}

		// Headers are checked after any handshake, but after a heartbeat only when
		// updateFromDatabaseOnEveryRequest is set; a plain 200 heartbeat skips this block.
		if(doHandshake || params.updateFromDatabaseOnEveryRequest)
		{
			if(httpResponse.header("LicenseSuccess") != null)
			{
				log.fine("Registered successfully with license server at " + serverBaseUrl);
				// The replacement key is read only when no session ID was passed in, that is, on a
				// first handshake.
				if(optionalSessionId == null)
				{
					String startTag = "<replacementKey>";
					String endTag = "</replacementKey>";

					// For a body "<replacementKey>ABC</replacementKey>", the start tag is at 0, so
					// from is 16, to is 19 and the key is "ABC".
					int from = response.indexOf(startTag) + startTag.length();
					int to = response.indexOf(endTag, from);
					if(from == -1 || to == -1)
					{
						throw new IOException("Communication with the licensing server; got an unexpected responses: " +
							response);
					}
					String replacementLicenseKey = response.substring(from, to);

					if(replacementLicenseKey.equals(params.registration.getLicenseKey()))
					{
						log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is the same");
					}
					else
					{
						log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is " +
							replacementLicenseKey);
					}
					setLicenseKey(replacementLicenseKey);
				}

				// An empty body leaves the previous last response in place.
				if(response.length() > 0)
				{
					setLastResponse(response);
				}
				else
				{
					log.fine("Received empty response from license server");
				}
				connected = true;

			}
			else if(httpResponse.header("LicenseFailure") != null)
			{
				// Boolean.valueOf returns false for a missing LicenseExceeded header, so that case
				// ends as an InvalidLicenseException.
				handleLicenseFailure(response, httpResponse.header("LicenseFailure"),
					Boolean.valueOf(httpResponse.header("LicenseExceeded")));

			}
			else {
				// Neither header present means the reply was not understood, so the URL and body
				// are put in the IOException for diagnosis.
				String message = "Response from license server did not contain either a LicenseSuccess or LicenseFailure header.\n" +
								 "Request URI: " + request.url() + '\n' +
								 "Response body: " + response;
				throw new IOException(message);
			}
		}

		final String result;
		// A handshake must return a new session ID in the session header; a successful heartbeat
		// keeps the caller's ID.
		if(doHandshake)
		{
			String session = httpResponse.header("session");
			if(StringUtils.isEmpty(session))
			{
				throw new IOException("License check was successful, but no sessionId was provided by the server");
			}
			result = session;
			log.fine("Connected to license server with session ID " + result);
		}
		else
		{
			result = optionalSessionId;
			log.fine("Heartbeat successful to license server for session ID " + result);
		}

		String heartbeat = httpResponse.header(ACTION_HEARTBEAT);
		if(heartbeat != null)
		{
			// Integer.valueOf throws NumberFormatException if the header is not numeric.
			setHeartbeat(Integer.valueOf(heartbeat));
		}

		httpResponse.close();

		return result;
	}

	/**
	 * Getters and setters are synchronized so a value set during contactServer is visible to other
	 * threads reading it.
	 */
	public synchronized int getHeartbeat()
	{
		return _heartbeat;
	}

	private synchronized void setHeartbeat(int heartbeat)
	{
		this._heartbeat = heartbeat;
	}

	public synchronized String getLicenseKey()
	{
		return _licenseKey;
	}

	private void setLicenseKey(String licenseKey)
	{
		this._licenseKey = licenseKey;
	}

	private synchronized void setLastResponse(String lastResponse)
	{
		this._lastResponse = lastResponse;
	}

	public synchronized String getLastResponse()
	{
		return _lastResponse;
	}

	/**
	 * Always throws: an IOException when there is no failure message, otherwise a license
	 * exception with the message prefixed by "INVALID - ".
	 */
	private void handleLicenseFailure(String responseBody, String failureMessage, Boolean licenseExceeded)
		throws IOException, InvalidLicenseException
	{
		if(failureMessage == null)
		{
			throw new IOException("Unknown response from License server. Make sure the registration server is " +
				"running at " + serverBaseUrl + "\n" + responseBody);
		}

		if(Boolean.TRUE.equals(licenseExceeded))
		{
			// An exceeded license carries the license object, while the general case carries only
			// the key.
			throw new LicenseExceededException("INVALID - " + failureMessage, params.registration.getLicense());
		}
		else
		{
			throw new InvalidLicenseException("INVALID - " + failureMessage, params.registration.getLicenseKey());
		}
	}

	/**
	 * Sends a GET with the session header; failures are logged as warnings and never thrown.
	 */
	void sendServerDisconnect(String sessionId)
	{
		try
		{
			Request request = createHttpRequest(serverBaseUrl, ACTION_DISCONNECT, 300, sessionId, null, false);
			log.config("Closing connection to license server at " + request.url());
			// The response is closed at once without reading the body.
			client.newCall(request).execute().close();
		}
		catch(IOException e)
		{
			log.log(Level.WARNING, "Error occurred while sending disconnect message to LicenseServer: " + e.toString(), e);
		}
	}

	void close(@Nullable String sessionId)
	{
		if(connected)
		{
			sendServerDisconnect(sessionId);
			// Clearing the flag makes a second close send nothing.
			connected = false;
		}
	}

	/**
	 * Creates a GET request for the action, or a POST request when postArgs is given.
	 */
	private static Request createHttpRequest(URL baseUrl, final String action, int readTimeout, final String optionalSessionId,
											 final String postArgs, boolean updateFromDatabaseOnEveryRequest) throws IOException
	{
		// With deployment info unavailable, a heartbeat path becomes
		// "heartbeat?commitDate=Unknown&productCode=Unknown".
		String path = action;

		String productCode = "Unknown";
		String commitDate;
		try
		{
			// If getting the instance fails, the outer catch sets commitDate to "Unknown" without
			// logging and productCode stays "Unknown".
			DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
			try {
				productCode = deploymentInfo.getProductCode();
				// If only the commit date fails, the product code already read is kept.
				commitDate = new SimpleDateFormat("yyyy-MM-dd").format(deploymentInfo.getCommitDate());
			} catch (Exception e)
			{
				log.log(Level.WARNING, "Could not get commit date (or could not format it)", e);
				commitDate = "Unknown";
			}
		}
		catch (Exception e)
		{
			commitDate = "Unknown";
		}

		path = path + "?commitDate=" + commitDate + "&productCode=" + productCode;
		final URI uri = URI.create(baseUrl + path);
		Request.Builder builder = new Request.Builder()
			.url(uri.toURL());

		if (postArgs == null) {
			builder.get();
		} else {
			// The handshake XML is sent as UTF-8 text/plain.
			builder.post(new RequestBody() {
				@Override
				public MediaType contentType() {
					return MediaType.parse("text/plain");
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					sink.write(postArgs.getBytes(StandardCharsets.UTF_8));
				}
			});
		}

		if (updateFromDatabaseOnEveryRequest) {
			// Asks the server to read from its database for this request.
			builder.header("readFromDatabase", "1");
		}

		if (optionalSessionId != null) {
			builder.header("session", optionalSessionId);
		}

		return builder.build();
	}


	private static Set<String> callingThreads = new HashSet<String>();
	private static final AtomicInteger keepAliveThreadCount = new AtomicInteger(0);
}
