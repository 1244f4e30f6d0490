package com.nortetix.aws;

import com.nortetix.aws.exception.SESException;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Nullable;

/**
 * Collects log records and publishes them together once a record at or above the "threshold" level has been logged.
 * If no record reached the threshold, the collected records are discarded on flush.
 *
 * <p>By default, messages are all queued until flush is called. But that can be changed via the "autoflush" option in
 * the constructor.
 */
@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
public abstract class AwsLogHandler extends Handler {
	private static final Logger log = Logger.getLogger(AwsLogHandler.class.getName());
	/** We use this executor service to send in a background thread.**/
	@Nullable
	private final ExecutorService sender;
	public static final String ipAddress;

	private static volatile boolean checkLogFilter = true;
	private Level mostSevereLevel = Level.ALL;
	private String subject = null;
	private final boolean autoflush;
	@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
	private final List<LogRecord> logRecords = new LinkedList<>();
	private String contextInfo;
	private boolean crossedThreshold = false;
	private Level threshold = Level.ALL;

	static {
		String _ipAddress = LogUtils.getExternalAddress(false);
		if ("<unknown>".equals(_ipAddress)) {
			try {
				_ipAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e1) {
				_ipAddress = "127.0.0.1";
				System.err.println("Could not get local IP address: " + e1.getMessage());
			}
		}
		ipAddress = _ipAddress;
	}

	public AwsLogHandler(boolean autoflush) {
		this(autoflush, true);
	}

	/**
	 * @param asynchronous true if the log messages should be sent asynchronously, in a background thread; false if they
	 *                     should be sent synchronously.
	 */
	public AwsLogHandler(boolean autoflush, boolean asynchronous) {
		this.autoflush = autoflush;
		if (asynchronous) {
			sender = Executors.newSingleThreadExecutor(new MyThreadFactory("SES Log sender", true));
		} else {
			sender = null;
		}
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (record.getLevel().intValue() > mostSevereLevel.intValue()) {
			mostSevereLevel = record.getLevel();
		}
		if (!isLoggable(record)) {
			return;
		}
		customizeLogRecord(record);
		synchronized (this) {
			if (!crossedThreshold && record.getLevel().intValue() >= threshold.intValue()) {
				crossedThreshold = true;
			}
			logRecords.add(record);
			if (autoflush) {
				flush();
			}
		}
	}

	/**
	 * Puts the request info from LogFilter, if that class is available, into the record's "parameters" field so that
	 * it is included in the published message.
	 */
	private void customizeLogRecord(LogRecord record) {
		if (checkLogFilter) {
			try {
				//noinspection ConstantConditions
				String requestInfo = (String) Class.forName("com.nortetix.infrastructure.LogFilter").getMethod("getRequestInfo")
						.invoke(null);
				record.setParameters(new String[]{requestInfo});
			} catch (InvocationTargetException e) {
				// no exception to be concerned about; go on.
			} catch (Throwable e) {
				checkLogFilter = false;
			}
		}
	}

	/** @noinspection FieldRepeatedlyAccessedInMethod*/
	@Override
	public void flush() {
		if (logRecords.isEmpty()) {
			return;
		}
		if (crossedThreshold) {
			System.out.println("did cross threshold");
			//noinspection ThisEscapedInObjectConstruction
			final List<LogRecord> logRecordsCopy = new ArrayList<>(logRecords);
			logRecords.clear();
			crossedThreshold = false;
			Runnable task = () -> {
				try {
					LogRecord firstRecord = logRecordsCopy.get(0);
					if (subject == null) {
						String loggerName = firstRecord.getLoggerName();
						if (loggerName == null) {
							loggerName = firstRecord.getSourceClassName();
						}
						subject = "Log message from " + loggerName + " running on " +
								ipAddress;
					}
					StringBuilder sb = new StringBuilder();
					if (contextInfo != null) {
						sb.append(contextInfo + "\n\n");
					}
					Formatter formatter = getFormatter();
					for (LogRecord record : logRecordsCopy) {
						if (record.getParameters() != null) {    // first is RequestInfo
							for (Object parameter : record.getParameters()) {
								sb.append(parameter).append('\n');
							}
						}
						sb.append("\n").append(formatter.format(record));
					}
					publish(sb);
				} catch (Throwable t) {
					String msg = "Could not send log message using Amazon SES";
					System.err.println(msg);
					t.printStackTrace();
					//noinspection CallToPrintStackTrace
					log.log(Level.SEVERE, msg, t);
				}
			};
			try {
				if (sender == null) {
					task.run();
				} else {
					sender.submit(task);
				}
			} catch (Exception e) {
				// printed rather than logged to avoid an exception loop.
				System.err.println("Error when trying to submit EmailSESLogHandler job: " + e.toString());
				e.printStackTrace();
			}
		} else {
			logRecords.clear();
		}
	}

	/** @param message from {@link #flush()}*/
	protected abstract void publish(StringBuilder message) throws IOException, SESException;

	@Override
	public void close() throws SecurityException {
		log.info("close() called on EmailSESLogHandler");
		this.flush();
		if (sender != null) {
			sender.shutdown();
			try {
				sender.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {
			}
		}
	}

	public Level getMostSevereLevel() {
		return mostSevereLevel;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Optional context info to dump at the top of the log message. e.g. host, job id*/
	public void setContextInfo(String contextInfo) {
		this.contextInfo = contextInfo;
	}

	/** Lower levels than this threshold will be delayed.*/
	public void setThreshold(Level threshold) {
		this.threshold = threshold;
	}

	public Level getThreshold() {
		return threshold;
	}

	public String getSubject() {
		return subject;
	}
}
