package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class ObfuscateFormat extends Format {

	/**
	 * Converts a supplied string into an obfuscated source, so that the string is essentially hidden from the view source of a web browser.
	 * @param obj String to be obfuscated
	 * @param toAppendTo the StringBuffer to be appended with the obfuscated result
	 * @param pos The field position to track the parsed text (not implemented)
	 * @return StringBuffer containing the obfuscated string
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj == null)
			return toAppendTo;

		String src = obj.toString();
		toAppendTo.ensureCapacity(toAppendTo.length() + src.length() * 6);

		// Each letter in the string gets converted into a numeric character reference which the browser will recognize as HTML. Ex: "e" becomes "&#101;"
		for (int i = 0; i < src.length(); i++) {
			toAppendTo.append("&#");
			toAppendTo.append((int)src.charAt(i));
			toAppendTo.append(';');
		}
		return toAppendTo;
	}

	/**
	 * Converts a string of numeric character references back into plain text
	 * @param source the value to be parsed
	 * @param pos set to the index after the last parsed reference, or the error index if a reference is not numeric
	 * @return the decoded string
	 */
	public Object parseObject(String source, ParsePosition pos) {
		StringBuffer out = new StringBuffer();
		int currentPosition = 0;
		int nextPosition = -1;

		try {
			while ((nextPosition = source.indexOf(';', currentPosition)) != -1) {
				String currentToken = source.substring(currentPosition + 2, nextPosition);
				out.append((char)Integer.parseInt(currentToken));
				currentPosition = nextPosition + 1;
			}
			pos.setIndex(currentPosition);
		} catch (NumberFormatException ex) {
			pos.setErrorIndex(currentPosition);
		}

		return out.toString();
	}
}
