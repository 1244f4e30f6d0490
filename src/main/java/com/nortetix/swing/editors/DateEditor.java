/*
 * Holds a Date and converts it to and from text with FlexibleDateFormat; blank text clears it.
 */
package com.nortetix.swing.editors;

import com.nortetix.format.FlexibleDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateEditor extends GenericEditor {
	private Date value;
	private DateFormat format = new FlexibleDateFormat();
	
	@Override
	public void setValue(Object value) {
		// Stores the value through a cast: a non-Date throws ClassCastException, and no change
		// event is fired.
		this.value = (Date)value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getAsText() {
		// A null date gives null text, not an empty string.
		return value == null ? null : format.format(value);
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		// Null or empty text clears the date.
		if (text == null || text.length() == 0) {
			value = null;
		} else {
			try {
				value = format.parse(text);
			} catch (ParseException e) {
				// On failure the previous date is kept, and the ParseException becomes the cause.
				IllegalArgumentException exception = new IllegalArgumentException("Cannot parse " + text + " as a date");
				exception.initCause(e);
				throw exception;
			}
		}
	}
}
