package com.nortetix.aws;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.HttpIOException;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry2;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AwsRequest<T> {
	private static final Logger log = Logger.getLogger(AwsRequest.class.getName());

	private final Signer signer;
	private boolean retry = true;
	private Region region = null;
	private final Map<String, String> queryParams = new LinkedHashMap<String, String>();

	/** These parameters are kept separate from those set via {@link #setQueryParam(String, String)}.*/
	private final Map<String, String> postParams = new LinkedHashMap<String, String>();
	private static boolean debugMode = false;

	/** Used to autoincrement filter param index.*/
	private int filterCount = 0;

	static {
		if (Boolean.getBoolean("com.nortetix.aws.debug")) {
			setDebugMode(true);
		}
	}

	public AwsRequest(@Nullable Signer signer) {
		this.signer = signer;
	}

	public final T setRegion(Region region) {
		this.region = region;
		//noinspection unchecked
		return (T) this;
	}

	/** @return the region for this request. Users of this method should check to make sure the region is valid
	 * for the specific AWS service. */
	protected final Region getRegion() {
		if (region != null) {
			return region;
		}
		if (signer != null && signer.getDefaultRegion() != null) {
			return signer.getDefaultRegion();
		}
		return Region.usEast1;
	}

	protected final void setQueryParam(String key, String value) {
		queryParams.put(key, value);
	}

	protected final void clearAllParams() {
		queryParams.clear();
		postParams.clear();
	}

	protected final String getParam(String key) {
		if (queryParams.containsKey(key)) {
			return queryParams.get(key);
		}
		return postParams.get(key);
	}

	protected final void setPostParam(String key, String value) {
		postParams.put(key, value);
	}

	protected final Map<String, String> getAllParams() {
		Map<String, String> result = new HashMap<String, String>(queryParams.size() + postParams.size());
		result.putAll(queryParams);
		result.putAll(postParams);
		return result;
	}

	/** @return unmodifiable */
	public Map<String, String> getQueryParams() {
		return Collections.unmodifiableMap(queryParams);
	}

	/** @return unmodifiable */
	public Map<String, String> getPostParams() {
		return Collections.unmodifiableMap(postParams);
	}

	@SuppressWarnings("unchecked")
	public final T setRetry(boolean retry) {
		this.retry = retry;
		return (T) this;
	}

	/** @return the signer used to sign this request. Can be null.*/
	public final Signer getSigner() {
		return signer;
	}

	protected static String encode(String s) {
		return AwsUrlEncoder.encode(s);
	}

	public static void setDebugMode(boolean debugMode) {
		AwsRequest.debugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Sends the request, retrying on retryable errors. When AWS throttles the request, the write lock of
	 * throttlingLock is taken so that all other requests sharing the lock wait while this one keeps retrying.
	 * Passing null results in none of the synchronization/blocking behavior.
	 *
	 * <p>There are 2 retries - one per call, and another while holding the write lock in the throttling case,
	 * which keeps retrying with a growing pause in between until the request is no longer throttled.
	 */
	protected final AwsResult sendWithRetry(@Nullable ReentrantReadWriteLock throttlingLock, String nextToken) throws IOException, AWSRuntimeException {
		CallableWithRetry<AwsResult> callable = (whichAttempt, maxAttempts) -> {
			final AwsResult result2 = _send(nextToken);
			if (result2 != null) {
				AWSRuntimeException awsRuntimeException = result2.getAwsRuntimeException();
				if (whichAttempt < maxAttempts && awsRuntimeException != null) {    // retry doTask() for throttles, otherwise, process in caller.
					if (awsRuntimeException.isRetry() || awsRuntimeException instanceof AWSThrottlingException) {
						throw awsRuntimeException;
					}
				}
			}
			return result2;
		};
		if (retry) {
			try {
				if (throttlingLock != null) {
					throttlingLock.readLock().lockInterruptibly();
				}
				try {
					Retry2<AwsResult, AWSRuntimeException, IOException> retry = new Retry2<AwsResult, AWSRuntimeException, IOException>(3, 1000) {
						@Override
						protected boolean shouldRetry1(@NotNull AWSRuntimeException e) {
							return e.isRetry();
						}

						@Override
						protected boolean shouldRetry2(@NotNull IOException e) {
							if (e instanceof HttpIOException) {
								int responseCode = ((HttpIOException) e).getResponseCode();
								if (responseCode >= 400 && responseCode < 500) {
									// 400 means that this is a user error and shouldn't be retried. Likewise for other 400 errors. Examples include
									// request time too old, digest doesn't match, etc.
									return false;
								}
							}
							return super.shouldRetry2(e);
						}
					};
					try {
						return retry.doTask(callable, AWSRuntimeException.class, IOException.class);
					} catch (AWSThrottlingException e) {
						// we got throttled; wait for other threads to finish & then try to unthrottle.
						if (throttlingLock != null) {
							throttlingLock.readLock().unlock();    // can't get write lock without letting go of read lock
							log.info("Throttling exception; getting exclusive lock in thread " + Thread.currentThread().getName() +
									" for retry for " + this);
							throttlingLock.writeLock().lockInterruptibly();
							log.info("--> Got exclusive lock in thread " + Thread.currentThread().getName());
						}
						int throttleCount=0;
						try {
							while (true) {    // keep retrying until we unthrottle.
								throttleCount++;
								Thread.sleep(2^throttleCount*500);
								try {
									AwsResult result = retry.doTask(callable, AWSRuntimeException.class, IOException.class);
									log.info("Request succeeded after " + throttleCount + " throttling errors: " + this);
									return result;
								} catch (AWSThrottlingException ee) {
									// keep trying
								}
							}
						} finally {
							if (throttlingLock != null) {
								throttlingLock.readLock().lockInterruptibly();    // now we can't lose the writelock until we've reacquired the readlock to avoid a deadlock.
								throttlingLock.writeLock().unlock();
								log.info("<-- Released exclusive lock in thread " + Thread.currentThread().getName());
							}
						}
					}
				} finally {
					if (throttlingLock != null) {
						throttlingLock.readLock().unlock();
					}
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(
						"Interruption occurred while waiting for AWS to retry: " + this, e);
			}
		} else {
			try {
				return callable.call(1, 2);
			} catch (IOException | RuntimeException | Error e) {
				throw e;
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	}

	/** Sends without a throttling lock.*/
	protected final AwsResult sendWithRetry() throws IOException, AWSRuntimeException {
		return sendWithRetry(null, null);
	}

	protected final AwsResult sendWithRetry(String nextToken) throws IOException, AWSRuntimeException {
		return sendWithRetry(null, nextToken);
	}

	protected abstract AwsResult _send(@Nullable String nextToken) throws IOException;

	@SuppressWarnings("AssignmentToForLoopParameter")
	protected static String urlEncodeMap(Map<String, ?> dict) {
		StringBuilder urlString = new StringBuilder();
		Iterator<String> iterator = dict.keySet().iterator();

		while (iterator.hasNext()) {

			String aKey = iterator.next();
			Object anObject = dict.get(aKey);

			aKey = encode(aKey);

			if (anObject instanceof List) {

				Iterator<String> en = ((List<String>)anObject).iterator();

				while (en.hasNext()) {
					String nextElement = en.next();
					urlString.append(aKey).append("=").append(encode(nextElement));

					if (en.hasNext()) {
						urlString.append("&");
					}
				}
			} else {
				if (anObject == null) {
					anObject = "";
				}
				urlString.append(aKey).append("=").append(encode((String)anObject));
			}
			if (iterator.hasNext()) {
				urlString.append("&");
			}
		}
		return urlString.toString();
	}

	/**
	 * Implements the filters protocol, as defined in the AWS reference for EC2 Request Parameters.
	 */
	@NotNull
	protected T addFilter(String key, List<String> values) {
		// aws ec2 requests can take multiple filters. These need to be sequentially numbered, starting with 1 (not 0).
		// For example> &Filter.1.Name=key&Filter.1.Value.1=value1&Filter.1.Value.2=value2&Filter.2.Name=key2...
		// We keep a counter for every new Filter
		int index = ++filterCount;    // increment first to start at 1
		setQueryParam("Filter." + index + ".Name", key);
		int valueIndex = 0;
		for (String value : values) {
			valueIndex++;
			setQueryParam("Filter." + index + ".Value." + valueIndex, value);
		}
		// noinspection unchecked
		return (T) this;
	}

	/** Used for log messages so not putting up a megabyte for sending a huge string constant to AWS, for example.*/
	protected final String getParamDescriptionTruncated() {
		String result = queryParams.toString();
		if (result.length() > 255) {
			result = result.substring(0, 255);
		}
		return result;
	}

	@Override
	public String toString() {
		return "AwsRequest{" +
				"class=" + getClass() +
				", params=" + getParamDescriptionTruncated() +
				'}';
	}
}
