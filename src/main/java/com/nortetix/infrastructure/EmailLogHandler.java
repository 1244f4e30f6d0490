/*
 * Collects log records that pass its checks and emails them in batches on one background thread.
 * publish only queues a record. Each flush schedules a task that formats every queued record into
 * one message, sends it, and clears the queue only after a successful send. Settings come from
 * LogManager properties keyed by the class name, with system properties and shared app settings as
 * fallbacks for the SMTP host and port. close flushes, then stops the sender and waits up to one
 * second.
 */
package com.nortetix.infrastructure;

import com.nortetix.core.AppSettings;
import com.nortetix.shared.NortetixMail;
import com.nortetix.thread.MyThreadFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class EmailLogHandler extends Handler {

	private static final Logger log = Logger.getLogger(EmailLogHandler.class.getName());
	/**
	 * A single thread keeps sends in order and off the logging caller's thread; flush tasks run
	 * one after another.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new MyThreadFactory("Email Log sender"));

	private static final String TO_ADDRESS_KEY; 
	private static final String FROM_ADDRESS_KEY; 
	private static final String SMTP_SERVER_KEY; 
	private static final String SMTP_PORT_KEY;
	/**
	 * Resolved once at class load and used in every subject line; an unknown local host makes
	 * class initialization fail.
	 */
	private static final String ipAddress;
	static {
		String className = EmailLogHandler.class.getName();
		TO_ADDRESS_KEY = className + ".to";
		FROM_ADDRESS_KEY = className + ".from";
		SMTP_SERVER_KEY = className + ".smtpHost";
		SMTP_PORT_KEY = className + ".smtpPort";
		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shared between publishing threads and the sender thread, so every access is synchronized on
	 * this list.
	 */
	private final List<LogRecord> queuedMessages = new LinkedList<>();

	private String toAddress;
	private String fromAddress;
	private String smtpHost;
	private String smtpPort;

	public EmailLogHandler() {
		super();
		configure();
	}

	private void configure() {
		LogManager manager = LogManager.getLogManager();
		setFormatter(new SimpleFormatter());
		toAddress = manager.getProperty(TO_ADDRESS_KEY);
		fromAddress = manager.getProperty(FROM_ADDRESS_KEY);
		if (fromAddress == null) {
			// With this fallback, fromAddress is non-null after configuration unless a caller
			// later sets it to null.
			fromAddress = "EmailLogHandler@logs.example";
		}
		smtpHost = manager.getProperty(SMTP_SERVER_KEY);
		if (smtpHost == null) {
			// Host and port are looked up in order: logging property, then system property, then
			// shared app settings.
			smtpHost = System.getProperty("mail.smtp.host");
		}
		if (smtpHost == null) {
			smtpHost = AppSettings.getSharedInstance().getProperty("mail.smtp.host");
		}
		smtpPort = manager.getProperty(SMTP_PORT_KEY);
		if (smtpPort == null) {
			smtpPort = System.getProperty("mail.smtp.port");
		}
		if (smtpPort == null) {
			smtpPort = AppSettings.getSharedInstance().getProperty("mail.smtp.port");
		}
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		// Level and filter checks from Handler run first; after that, each missing setting prints
		// one stderr line for every record rejected.
		if (super.isLoggable(record) == false) {
			return false;
		}
		boolean result = true;
		
		if (toAddress == null) {
			System.err.println("EmailLogHandler cannot send a message because the " + TO_ADDRESS_KEY + " logging property is not configured.");
			result = false;
		}
		if (smtpHost == null) {
			System.err.println("EmailLogHandler cannot send a message because neither the " + SMTP_SERVER_KEY + " logging property or the mail.smtp.host system property are configured.");
			result = false;
		}
		if (fromAddress == null) {
			System.err.println("EmailLogHandler cannot send a message because the " + FROM_ADDRESS_KEY + " logging property is not configured, or is set to null.");
			result = false;
		}
		return result;
	}

	@Override
	public void publish(LogRecord record) {
		if (isLoggable(record) == false) {
			return;
		}
		
		synchronized(queuedMessages) {
			queuedMessages.add(record);
		}			
	}

	protected void sendEmail(String subject, String messageText) throws MessagingException {
		MimeMessage mimeMessage = NortetixMail.createMessage(fromAddress, toAddress, subject, null, messageText);
		// Shared app settings act as defaults, and this handler's own host and port override them.
		Properties properties = new Properties(AppSettings.getSharedInstance());
		if(smtpHost != null){
			properties.setProperty("mail.smtp.host", smtpHost);
		}
		if(smtpPort != null){
			properties.setProperty("mail.smtp.port", smtpPort);
		}
		NortetixMail.sendMessage(mimeMessage, properties);
		System.out.println("Sent e-mail successfully via SMTP");
	}

	@Override
	public void flush() {
		sender.submit(new Runnable() {
			@Override
			public void run() {
				synchronized(queuedMessages) {
					if (queuedMessages.size() == 0) {
						return;
					}
					// The subject names only the first queued record's logger, even when the batch
					// holds records from several loggers.
					LogRecord firstMessage = queuedMessages.get(0);
					String subject = "Log message from " + firstMessage.getLoggerName() + " running on " + ipAddress;
					StringBuilder sb = new StringBuilder();
					String delim = "";
					for (LogRecord record : queuedMessages) {
						sb.append(delim).append(getFormatter().format(record));
						// Records are separated by a blank line.
						delim = "\n\n";
					}
					
					try {
						sendEmail(subject, sb.toString());
						// Because the queue is cleared only on success, after a failure the
						// records stay queued and are sent again with the next flush, along with
						// newer ones.
						queuedMessages.clear();
					} catch (MessagingException e) {
						// Report to stderr rather than a logger, so a failed send is not logged back into this handler.
						System.err.println("Could not send e-mail log message because an exception occurred: " + e);
						e.printStackTrace();
					}				
				}
			}
		});
	}

	@Override
	public void close() throws SecurityException {
		log.info("close() called on EmailLogHandler");
		flush();
		// Shutdown still lets the flush task just submitted run; the wait is capped at one second,
		// after which close returns anyway.
		sender.shutdown();
		try {
			// Wait briefly for the pending send to finish.
			sender.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// ignore
		}
	}

}
