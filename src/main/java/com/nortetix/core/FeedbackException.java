/*
 * Checked exception that can swap its message for a translated one: when a bundle key is set,
 * getLocalizedMessage looks it up in a lazily loaded resource bundle and falls back to the plain
 * message if lookup fails.
 */
package com.nortetix.core;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exception whose message may be localized.
 * If a bundle key is given, the translated value from the resource bundle
 *   is returned by toString(), and also getLocalizedMessage().
 */
public class FeedbackException extends Exception {
	private static final Logger log = Logger.getLogger(FeedbackException.class.getName());
	
	private String bundleKey;
	/**
	 * Transient, so it is null after deserialization and getResourceBundle reloads it on next use.
	 */
	private transient ResourceBundle resourceBundle;

	public FeedbackException(String message) {
		super(message);
	}
	
	public FeedbackException(String message, String bundleKey) {
		super(message);
		this.bundleKey = bundleKey;
	}
	
	public FeedbackException(Throwable cause) {
		// Runtime exceptions and errors keep their class name via toString; checked causes
		// contribute only their localized message.
		super(cause instanceof RuntimeException || cause instanceof Error ? cause.toString() : cause.getLocalizedMessage(), cause);
	}
	
	public FeedbackException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public FeedbackException(String message, String bundleKey, Throwable cause) {
		super(message, cause);
		this.bundleKey = bundleKey;
	}

	@Override
	public String toString() {
		// Unlike Throwable.toString, no class-name prefix is added.
		return getLocalizedMessage();
	}

	@Override
	public String getLocalizedMessage() {
		if (bundleKey != null) {
			try {
				return getResourceBundle().getString(bundleKey);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Unable to translate " + bundleKey, e);
			}
		}
		return super.getLocalizedMessage();
	}
	
	protected ResourceBundle getResourceBundle() {
		if (resourceBundle == null) {
			// The system property overrides the default base name, and the loaded bundle is cached
			// per instance.
			String baseName = System.getProperty("com.nortetix.resourceBundle", "com.nortetix.strings");
			resourceBundle = ResourceBundle.getBundle(baseName);
		}
		return resourceBundle;
	}
}
