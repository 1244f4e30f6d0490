/*
 * Formats a java.net.URL as its external string and parses text back into a URL.
 */
package com.nortetix.format;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public class UrlFormat extends Format {

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj == null)
			return toAppendTo;

		try {
			toAppendTo.append(((URL)obj).toExternalForm());
		} catch (ClassCastException e) {
			// A non-URL argument is reported as IllegalArgumentException naming the class
			// received.
			throw new IllegalArgumentException("Expected a java.net.URL, received a " + obj.getClass());
		}
		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition pos) {
		try {
			URL result = new URL(source);
			pos.setIndex(source.length());
			return result;
		} catch (MalformedURLException e) {
			// Malformed text returns null and leaves the position unchanged.
			return null;
		}
	}

	public Object parseObject(String source) throws ParseException {
		try {
			return new URL(source);
		} catch (MalformedURLException e) {
			// Reports the constructor's message at error offset 0.
			throw new ParseException(e.getMessage(), 0);
		}
	}
}
