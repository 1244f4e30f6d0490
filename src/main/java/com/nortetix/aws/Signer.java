package com.nortetix.aws;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.iam.AssumeRoleResult;
import com.nortetix.aws.iam.GetRole;
import com.nortetix.aws.iam.GetUser;
import com.nortetix.aws.iam.User;
import com.nortetix.io.IOUtils;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates a Signature for AWS REST API requests.
 */
public class Signer
{
	private final static Logger log = Logger.getLogger(Signer.class.getName());
	private final static TimeZone UTC = TimeZone.getTimeZone("UTC");
	protected final static Charset ENCODING = StandardCharsets.ISO_8859_1;
	private static Signer cachedSigner = null;
	private static String roleName = null;
	private static long cacheExpires = -1;

	private final String sessionToken;
	@NotNull private final String accessKey;
	@NotNull private final String secretKey;
	private String userToken;
	private String productToken;
	private Region defaultRegion;
	private boolean sandbox;
	private String awsAccountId;

	public Signer(@NotNull String accessKey, @NotNull String secretKey)
	{
		this(accessKey, secretKey, null, null);
	}

	public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable String sessionToken)
	{
		this(accessKey, secretKey, sessionToken, null);
	}

	public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable Region defaultRegion)
	{
		this(accessKey, secretKey, null, defaultRegion);
	}

	public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable String sessionToken, @Nullable Region defaultRegion)
	{
		this.awsAccountId = null;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.sessionToken = sessionToken;
		this.defaultRegion = defaultRegion;
	}

	@NotNull
	public String getAccessKey()
	{
		return accessKey;
	}

	@NotNull
	public String getSecretKey()
	{
		return secretKey;
	}

	/**
	 * Provide a message to hash.
	 *
	 * @param canonicalString The string to sign.
	 * @return The generated RFC 2104 HMAC representation.
	 */
	public String generateHmacSha1String(String canonicalString)
	{
		byte[] amazonSignature = generateHmacSha1Bytes(this.secretKey.getBytes(ENCODING), canonicalString.getBytes(ENCODING));
		return Base64.getEncoder().encodeToString(amazonSignature);
	}

	public String getUserToken()
	{
		return userToken;
	}

	public String getSessionToken()
	{
		return sessionToken;
	}

	public String getProductToken()
	{
		return productToken;
	}
	
	/**
	 * Sets the AWS Signature v4 header fields on the HTTP Request.
	 * 
	 * @param httpRequest The HttpURLConnection that will be signed with this signer's credentials.
	 * @param region The AWS Region where the API call will be made.
	 * @param aws_service The service the request is made against, for example "s3"
	 * @param payload The payload for PUT, POST requests.
	 * 
	 * @throws IOException on error reading the payload
	 */
	public void signRequestV4(HttpURLConnection httpRequest, Region region, String aws_service, @Nullable byte[] payload) throws IOException
	{
		signRequestV4(httpRequest, region, aws_service, payload == null ? null : new ByteArrayInputStream(payload));
	}

	/**
	 * Sets the AWS Signature v4 header fields on the HTTP Request.
	 *
	 * @param httpRequest The HttpURLConnection that will be signed with this signer's credentials.
	 * @param region The AWS Region where the API call will be made.
	 * @param aws_service The service the request is made against, for example "s3"
	 * @param payload The payload for PUT, POST requests.
	 *
	 * @throws IOException on error reading the payload
	 */
	public void signRequestV4(HttpURLConnection httpRequest, Region region, String aws_service, @Nullable InputStream payload) throws IOException
	{
		URL url = httpRequest.getURL();

		// V4 Signatures requires sorted parameters.
		Map<String, String> args;
		if (url.getQuery() == null)
		{
			args = Collections.emptyMap();
		}
		else
		{
			String[] query = url.getQuery().split("&");
			args = new HashMap<>(query.length);

			for (String eachParam : query)
			{
				int i = eachParam.indexOf('=');
				String key;
				String value;

				if (i == -1)
				{
					key = eachParam;
					value = null;
				}
				else
				{
					key = URLDecoder.decode(eachParam.substring(0, i), "UTF-8");
					value = URLDecoder.decode(eachParam.substring(i + 1), "UTF-8");
				}

				args.put(key, value);
			}
		}

		signRequestV4(httpRequest, region, aws_service, args, payload);
	}

	/**
	 * Sets the AWS Signature v4 header fields on the HTTP Request.
	 * 
	 * @param httpRequest The HttpURLConnection that will be signed with this signer's credentials.
	 * @param region The AWS Region where the API call will be made.
	 * @param aws_service The service the request is made against, for example "s3"
	 * @param args The parameters of the request, to be added to the canonical request.
	 * @param payload The payload for PUT, POST requests.
	 * 
	 * @throws IOException on error reading the payload
	 */
	public void signRequestV4(HttpURLConnection httpRequest, Region region, String aws_service, @NotNull Map<String, String> args, @Nullable InputStream payload) throws IOException
	{
		signRequestV4(httpRequest, region, aws_service, args, payload, false);
	}

	/**
	 * Sets the AWS Signature v4 header fields on the HTTP Request.
	 * 
	 * @param httpRequest The HttpURLConnection that will be signed with this signer's credentials.
	 * @param region The AWS Region where the API call will be made.
	 * @param aws_service The service the request is made against, for example "s3"
	 * @param args The parameters of the request, to be added to the canonical request.
	 * @param payload The payload for PUT, POST requests.
	 * @param seedSignature The seedSignature is the signature used to calculate the signature of subsequent chunks.
	 *                      It's based on the signing information derived from the initial signature calculation.
	 * 
	 * @throws IOException on error reading the payload
	 */
	public void signRequestV4(HttpURLConnection httpRequest, Region region, String aws_service, @NotNull Map<String, String> args, @Nullable InputStream payload, boolean seedSignature) throws IOException
	{
		SigningResult signingResult = createV4Signature(httpRequest, region, aws_service, args, payload, seedSignature, this.sessionToken);
		String authorization = "AWS4-HMAC-SHA256 Credential=" + accessKey + '/' + signingResult.credentialScope + ", SignedHeaders=" + signingResult.signedHeaders + ", Signature=" + signingResult.signature;

		httpRequest.addRequestProperty("Authorization", authorization);
		if (this.sessionToken != null)
		{
			httpRequest.addRequestProperty("X-Amz-Security-Token", sessionToken);
		}
	}

	/**
	 * This is the output of {@code createV4Signature}.  It must be transformed into the string value sent in the HTTP Authorization
	 * header according to this:
	 *
	 * Once the chunk string-to-sign has been constructed, you can calculate a signature for the chunk. To calculate the chunk
	 * signature, use the string to sign and the derived signing key.
	 *
	 * chunk-signature = Hex(HMAC(derived-signing-key, string-to-sign))
	 */
	public static class SigningResult
	{
		public String credentialScope;
		public String signedHeaders;
		public String signature;
	}

	public String getScope(Region region, String aws_service, String shortDate)
	{
		return shortDate + '/' + region.code + '/' + aws_service + "/aws4_request";
	}

	@NotNull
	public SigningResult createV4Signature(HttpURLConnection httpRequest, Region region, String aws_service, @NotNull Map<String, String> args, @Nullable InputStream payload, boolean seedSignature, String sessionToken) throws IOException
	{
		URL url = httpRequest.getURL();

		// SORTED
		String canonicalQueryString;

		if (url.getQuery() == null)
		{
			canonicalQueryString = "";
		}
		else
		{
			TreeMap<String, String> sortedMap = new TreeMap<>(args);
			canonicalQueryString = IOUtils.urlEncodeMap(sortedMap);
		}

		// Add host header.
		Map<String, List<String>> addedHeaders = new HashMap<>(httpRequest.getRequestProperties());
		addedHeaders.put("host", Collections.singletonList(url.getPort() == -1 || url.getPort() == url.getDefaultPort() ? url.getHost() : url.getHost() + ":" + url.getPort()));

		SortedMap<String, List<String>> sortedHeaders = new TreeMap<>();
		for (Map.Entry<String, List<String>> entry : addedHeaders.entrySet())
		{
			String key = entry.getKey().trim().toLowerCase();
			sortedHeaders.put(key, entry.getValue());
		}

		// The x-amz-date header is required for all Signature V4 requests. It must be in ISO 8601 format and in UTC.
		List<String> dates = sortedHeaders.get("x-amz-date");
		@Nullable String dateTimes = (dates == null || dates.size() == 0) ? null : dates.get(0);
		final SimpleDateFormat dateTimeStampFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		dateTimeStampFormat.setTimeZone(UTC);
		final SimpleDateFormat dateStampFormat = new SimpleDateFormat("yyyyMMdd");
		dateStampFormat.setTimeZone(UTC);

		String date;
		if (dateTimes == null)
		{
			Date now = new Date();
			date = dateStampFormat.format(now);
			dateTimes = dateTimeStampFormat.format(now);
			sortedHeaders.put("x-amz-date", Collections.singletonList(dateTimes));
			httpRequest.addRequestProperty("x-amz-date", dateTimes);
		}
		else
		{
			try
			{
				date = dateStampFormat.format(dateTimeStampFormat.parse(dateTimes));
			}
			catch (ParseException e)
			{
				throw new IllegalArgumentException("x-amz-date header value is not parseable: " + dateTimes);
			}
		}

		if (sessionToken != null)
		{
			sortedHeaders.put("x-amz-security-token", Collections.singletonList(sessionToken));
		}

		String delim = "";
		StringBuilder headersAllSb = new StringBuilder();
		StringBuilder headersCanonicalSb = new StringBuilder();

		for (Map.Entry<String, List<String>> entry : sortedHeaders.entrySet())
		{
			String key = entry.getKey();
			headersAllSb.append(delim).append(key);
			delim = ";";

			headersCanonicalSb.append(key + ":");

			String delim2 = "";
			for (String value : entry.getValue())
			{
				value = value.trim();
				headersCanonicalSb.append(delim2).append(value);	// multiple values for one header are comma separated
				delim2 = ",";
			}

			headersCanonicalSb.append('\n');
		}

		String canonicalHeaders = headersCanonicalSb.toString();
		String signedHeaders = headersAllSb.toString();

		String shaPayload;
		if (seedSignature)
		{
			shaPayload = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
		}
		else
		{
			if (payload == null)
			{
				payload = new ByteArrayInputStream(new byte[0]);
			}

			byte[] sha256Digest = EncryptionUtils.generateSHA256Digest(payload);
			shaPayload = EncryptionUtils.toHex(sha256Digest);
		}

		String canonicalPath = url.getPath();
		if (canonicalPath.length() == 0)
		{
			canonicalPath = "/";
		}

		String canonicalString = httpRequest.getRequestMethod() + '\n' + canonicalPath + '\n' + canonicalQueryString + '\n' + canonicalHeaders + '\n' + signedHeaders + '\n' + shaPayload;

		byte[] sha256CanonicalRequestDigest = EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(canonicalString.getBytes(StandardCharsets.US_ASCII)));
		String hashedCanonicalRequest = EncryptionUtils.toHex(sha256CanonicalRequestDigest);

		String credentialScope = getScope(region, aws_service, date);
		String stringToSign = "AWS4-HMAC-SHA256\n" + dateTimes + '\n' + credentialScope + '\n' + hashedCanonicalRequest;

		byte[] signatureKey = getSignatureKey(date, region.code, aws_service);
		byte[] signatureBytes = EncryptionUtils.HmacSHA256(stringToSign.getBytes(StandardCharsets.UTF_8), signatureKey);
		final String signature =  EncryptionUtils.toHex(signatureBytes);

		SigningResult result = new SigningResult();
		result.credentialScope = credentialScope;
		result.signedHeaders = signedHeaders;
		result.signature = signature;
		return result;
	}

	public URL signRequestV2WithQueryParams(URL url, String requestMethod, Map<String, String> args) throws IOException
	{
		Map<String, String> queryArgs = new LinkedHashMap<>(args);
		String signature = calculateV2Signature(url, requestMethod, queryArgs);
		queryArgs.put("Signature", signature);
		String queryString = IOUtils.urlEncodeMap(queryArgs);
		return new URL(url, url.getPath() + '?' + queryString);
	}

	public void signRequestV2WithHeaders(HttpURLConnection httpRequest, Map<String, String> args)
			throws IOException
	{
		Map<String, String> queryArgs = new HashMap<>(args);

		String signature = calculateV2Signature(httpRequest.getURL(), httpRequest.getRequestMethod(), queryArgs);
		httpRequest.setRequestProperty("Authorization", "AWS " + getAccessKey() + ':' + signature);

		// Add timestamp besides signature.
		DateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
		httpRequest.addRequestProperty("x-amz-date", dateFormat.format(System.currentTimeMillis()));
	}

	private String calculateV2Signature(URL endpoint, String httpMethod, Map<String, String> queryArgs)
	{
		String hostHeader;
		if (endpoint.getPort() == -1 || endpoint.getPort() == endpoint.getDefaultPort())
		{
			hostHeader = endpoint.getHost();
		}
		else
		{
			hostHeader = endpoint.getHost() + ':' + endpoint.getPort();
		}

		String requestPath;
		if (endpoint.getPath().length() == 0)
		{
			requestPath = "/";
		}
		else
		{
			requestPath = endpoint.getPath();
		}

		// Add required request parameters.
		queryArgs.put("AWSAccessKeyId", accessKey);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(UTC);
		Date date = new Date();
		queryArgs.put("Timestamp", dateFormat.format(date));
		queryArgs.put("SignatureVersion", "2");
		queryArgs.put("SignatureMethod", "HmacSHA256");

		if (sessionToken != null)
		{
			queryArgs.put("SecurityToken", sessionToken);
		}

		TreeMap<String, String> sorted = new TreeMap<>(queryArgs);

		String delim = "";
		StringBuilder queryStringBuilder = new StringBuilder();

		Set<Map.Entry<String, String>> entries = sorted.entrySet();
		for (Map.Entry<String, String> param : entries)
		{
			queryStringBuilder.append(delim).append(param.getKey()).append('=').append(AwsRequest.encode(param.getValue()));
			delim = "&";
		}

		String canonicalString = httpMethod + '\n' + hostHeader.toLowerCase() + '\n' + requestPath + '\n' + queryStringBuilder.toString();
		byte[] HmacSHA256mac = EncryptionUtils.HmacSHA256(canonicalString.getBytes(StandardCharsets.UTF_8), secretKey.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(HmacSHA256mac);
	}

	public byte[] getSignatureKey(String dateStamp, String regionName, String serviceName)
	{
		byte[] kSecret = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
		byte[] kDate = EncryptionUtils.HmacSHA256(dateStamp.getBytes(StandardCharsets.UTF_8), kSecret);
		byte[] kRegion = EncryptionUtils.HmacSHA256(regionName.getBytes(StandardCharsets.UTF_8), kDate);
		byte[] kService = EncryptionUtils.HmacSHA256(serviceName.getBytes(StandardCharsets.UTF_8), kRegion);
		byte[] kSigning = EncryptionUtils.HmacSHA256("aws4_request".getBytes(StandardCharsets.UTF_8), kService);
		return kSigning;
	}

	private static byte[] generateHmacSha1Bytes(byte[] amazonSecretKey, byte[] canonical_string)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(amazonSecretKey, "HmacSHA1");
			Mac mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			return mac.doFinal(canonical_string);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void setDevPayInfo(String ownerToken, String productToken)
	{
		this.userToken = ownerToken;
		this.productToken = productToken;
	}

	public void setDefaultRegion(Region defaultRegion)
	{
		this.defaultRegion = defaultRegion;
	}

	@Nullable
	public Region getDefaultRegion()
	{
		return defaultRegion;
	}

	public boolean isSandbox()
	{
		return sandbox;
	}

	public void setSandbox(boolean sandbox)
	{
		this.sandbox = sandbox;
	}

	public static Signer getSignerForRole() throws IOException
	{
		return getSignerForRole(null, null);
	}

	/**
	 * Get a Signer object for the AWS role associated with this EC2 instance.  Caches the role key.
	 *
	 * @param roleSessionName may be null
	 * @param roleArn may be null
	 * @return Signer object
	 */
	public static Signer getSignerForRole(@Nullable String roleSessionName, @Nullable String roleArn) throws IOException
	{
		String accessKey = System.getProperty("aws.accessKeyId");

		if (accessKey == null)
		{
			accessKey = System.getProperty("AWS_ACCESS_KEY");
		}

		if (accessKey == null)
		{
			accessKey = System.getProperty("AWS_ACCESS_KEY_ID");
		}

		if (accessKey == null)
		{
			accessKey = System.getenv("AWS_ACCESS_KEY_ID");
		}

		log.fine("accessKey: " + accessKey);

		if (cachedSigner != null && cacheExpires > System.currentTimeMillis() && (accessKey == null || accessKey.equals(cachedSigner.getAccessKey())))
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Returning cachedSigner; it is valid until " + new Date(cacheExpires));
			}

			return cachedSigner;
		}

		log.fine("Generating new signer object");

		String secretKey = System.getProperty("aws.secretKey");

		if (secretKey == null)
		{
			secretKey = System.getProperty("AWS_SECRET_ACCESS_KEY");
		}

		if (secretKey == null)
		{
			secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
		}

		String sessionToken = System.getenv("AWS_SESSION_TOKEN");
		log.fine("sessionToken is " + (sessionToken == null ? "not set" : "set"));

		Date expires;

		if (accessKey != null && secretKey != null)
		{
			cacheExpires = Long.MAX_VALUE;
			log.fine("Signer generated from system properties. AccessKey: " + accessKey);
		}
		else
		{
			if (accessKey != null)
			{
				log.warning("An access key property was set, but not a secret key. Be sure to set the AWS_SECRET_ACCESS_KEY system property if you are trying to test outside an EC2 environment.");
			}

			if (secretKey != null)
			{
				log.warning("A secret key property was set, but not an access key. Be sure to set the AWS_ACCESS_KEY system property if you are trying to test outside an EC2 environment.");
			}

			if (roleArn == null)
			{
				if (roleName == null)
				{
					try
					{
						String result = InstanceMetadata.getIamRole();
						roleName = result;
						log.fine("roleName: " + roleName);
					}
					catch (SocketTimeoutException | ConnectException e)
					{
						throw new IOException("Cannot retrieve the signer object because this is not an EC2 instance and no credentials were provided in the aws.accessKeyId or aws.secretKey system properties.", e);
					}
				}

				String urlContents = InstanceMetadata.getInfoForPath("/latest/meta-data/iam/security-credentials/" + roleName);
				accessKey = StringUtils.textBetween(urlContents, "\"AccessKeyId\" : \"", "\"").orElseThrow(() -> new RuntimeException("No AccessKeyId: " + urlContents));
				secretKey = StringUtils.textBetween(urlContents, "\"SecretAccessKey\" : \"", "\"").orElseThrow(() -> new RuntimeException("No SecretAccessKey: " + urlContents));
				sessionToken = StringUtils.textBetween(urlContents, "\"Token\" : \"", "\"").orElseThrow(() -> new RuntimeException("No Token: " + urlContents));
				String expiresString = StringUtils.textBetween(urlContents, "\"Expiration\" : \"", "\"").orElseThrow(() -> new RuntimeException("No Expiration: " + urlContents));
				Calendar expiresCalendar = DatatypeConverter.parseDate(expiresString);
				expires = expiresCalendar.getTime();
			}
			else
			{
				if (roleSessionName == null)
				{
					throw new IllegalArgumentException("You supplied a roleArn but not a roleSessionName. If one is provided, both must be provided.");
				}
				
				AssumeRoleResult roleResult = null;

				accessKey = roleResult.getAccessKey().getUserName();
				secretKey = roleResult.getAccessKey().getSecretKey();
				sessionToken = roleResult.getSessionToken();
				expires = roleResult.getExpiration();
			}

			final int overlap = 290_000;
			cacheExpires = expires.getTime() - overlap;	// Invalidate the cache before it actually expires.

			log.fine("Auto-lookup of Signer access credentials. AccessKey: "
					+ accessKey + "; secret key is " + secretKey.length() + " characters; sessionToken is " + sessionToken.length() + " characters; expires on " + expires);
		}

		cachedSigner = new Signer(accessKey, secretKey, sessionToken);
		return cachedSigner;
	}

	/**
	 * @return The AWS account id of this credentials authorization key
	 * @throws IOException on error
	 */
	public String getAwsAccountId() throws IOException
	{
		if (awsAccountId == null)
		{
			try
			{
				String arn = null;

				try
				{
					User user = new GetUser(this, null).call();
					arn = user.getArn();
				}
				catch (AWSRuntimeException getUserException)
				{
					log.info("Calling GetUser() to retrieve ARN failed, will try parsing from GetRole instead. "
							+ getUserException.getMessage());

					try
					{
						new GetRole(this, "_no_such_role_").call();
					}
					catch (AccessDeniedException getRoleException)
					{
						// We should get a response that looks like this. We'll split it into tokens on ':', and the 5th entry should be the AWS account id.
						// User: arn:aws:iam::123456789012:user/example-user is not authorized to perform: iam:GetRole on resource: role _no_such_role_
						arn = getRoleException.getMessage().substring(getRoleException.getMessage().indexOf("arn:"));
						arn = arn.substring(0, arn.indexOf(' '));
						log.info("Successfully retrieved arn: " + arn);
					}
				}
				
				String[] split = arn.split(":");
				awsAccountId = split[4];
				log.info("awsAccountId is " + awsAccountId);
			}
			catch (Exception getUserException)
			{
				log.info("Could not get AwsAccountId from GetUser API call; will try to read from instance metadata instead. Error message: " + getUserException.toString());
				awsAccountId = InstanceMetadata.getAwsAccountNumber();
			}
		}

		return awsAccountId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Signer signer = (Signer) o;

		if (sandbox != signer.sandbox) return false;
		if (!accessKey.equals(signer.accessKey)) return false;
		if (defaultRegion != signer.defaultRegion) return false;
		if (productToken != null ? !productToken.equals(signer.productToken) : signer.productToken != null)
			return false;
		if (!secretKey.equals(signer.secretKey)) return false;
		if (sessionToken != null ? !sessionToken.equals(signer.sessionToken) : signer.sessionToken != null)
			return false;
		if (userToken != null ? !userToken.equals(signer.userToken) : signer.userToken != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = sessionToken != null ? sessionToken.hashCode() : 0;
		result = 31 * result + accessKey.hashCode();
		result = 31 * result + secretKey.hashCode();
		result = 31 * result + (userToken != null ? userToken.hashCode() : 0);
		result = 31 * result + (productToken != null ? productToken.hashCode() : 0);
		result = 31 * result + (defaultRegion != null ? defaultRegion.hashCode() : 0);
		result = 31 * result + (sandbox ? 1 : 0);
		return result;
	}
}
