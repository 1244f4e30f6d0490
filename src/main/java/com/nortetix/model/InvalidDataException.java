/*
 * Checked exception that reports invalid data: the object at fault and, in most constructors, the
 * property and value involved. Every constructor but the array one ends in the four-argument form,
 * giving a one-element messages array. The array form passes a newline and the messages to
 * StringUtils.join for the exception message and leaves property and value null.
 */
package com.nortetix.model;

import com.nortetix.shared.StringUtils;

public class InvalidDataException extends Exception {
	private Object object;
	private String  property;
	private Object  invalidValue;
	/**
	 * Starts empty, but each constructor replaces it.
	 */
	private String[]   messages = new String[0];

	public InvalidDataException(String message, Object object, String property, Object invalidValue) { 
		super(message);
		messages = new String[]{message};
		this.object       = object;
		this.property     = property;
		this.invalidValue = invalidValue;
	}
	
	public InvalidDataException(String message, Object object, String key) {
		this(message, object, key, null);
	}
	
	public InvalidDataException(Object object, String property) {
		this("The property " + property + " is invalid.", object, property, null);
	}
	
	public InvalidDataException(String[] messages, Object object) {
		super(StringUtils.join("\n", (Object[]) messages));
		this.object = object;
		this.messages = messages;
	}
	
	public Object getObject() {
		return object;
	}
	
	public String getProperty() {
		return property;
	}
	
	public Object getInvalidValue() {
		return invalidValue;
	}

	public String[] getMessages() {
		return messages;
	}
}
