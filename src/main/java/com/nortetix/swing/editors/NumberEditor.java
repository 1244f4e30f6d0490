/*
 * Base for numeric editors that hold a Number, with each subclass supplying parseNumber. setAsText
 * turns blank text into null, parses any other text, then reports the change through the inherited
 * firePropertyChangeEvent. setValue stores its value without any report.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyChangeEvent;

abstract public class NumberEditor extends GenericEditor {
	private Number value = null;
	
	public final void setValue(Object value) {
		this.value = (Number)value;
	}

	public final Object getValue() {
		return value;
	}

	public final String getAsText() {
		// A null value gives the empty string, matching what setAsText accepts as clearing.
		return value == null ? "" : value.toString();
	}

	public final void setAsText(String text) throws IllegalArgumentException {
		Object oldValue = value;
		if (text == null || text.length() == 0) {
			value = null;
		}else {
			try {
				value = parseNumber(text);
			} catch (NumberFormatException e) {
				// Example: "12x" in IntegerEditor fails with "12x cannot be parsed as a number";
				// the value stays as it was and no event is sent.
				throw new IllegalArgumentException(text + " cannot be parsed as a number", e);
			}
		}
		// The property name is null, meaning unspecified.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, null, oldValue, value);
		firePropertyChangeEvent(evt);
	}
	
	protected abstract Number parseNumber(String text) throws NumberFormatException;
}
