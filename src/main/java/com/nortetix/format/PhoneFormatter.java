/*
 * Turns free-form phone text into a readable layout and back. Both Format methods go through
 * FormattedPhone.fromString, which splits off an extension, keeps only digits and splits them by
 * count into country code, area code, exchange and remainder. format renders the readable form,
 * and parseObject returns the compact digit string.
 */
package com.nortetix.format;

import com.nortetix.shared.NumberUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class PhoneFormatter extends Format {

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj == null)
			return toAppendTo;

		toAppendTo.append(FormattedPhone.fromString(obj.toString()).externalFormat());
		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition pos) {
		int index = pos.getIndex();
		// Reads from the current index to the end, then marks the whole source consumed.
		Object result = FormattedPhone.fromString(source.substring(index)).internalFormat();
		pos.setIndex(source.length());
		return result;
	}

	public static class FormattedPhone {
		private String areaCode;
		private String exchange;
		private String remainder;
		private String extension;
		private String countryCode;

		public static FormattedPhone fromString(String input) {
			if (input == null)
				return null;

			FormattedPhone result = new FormattedPhone();
			String startValue = input.toString();
			String extString = null;
			// '#' wins; only when it is absent does a lowercase 'x' mark the extension, which is
			// kept only if it holds a digit.
			int extMark = startValue.indexOf('#');
			if (extMark == -1)
				extMark = startValue.indexOf('x');
			if (extMark != -1) {
				extString = startValue.substring(extMark+1);
				extString = NumberUtils.removeNonIntegerChars(extString);
				if (extString.length()>0)
					result.extension = extString;
				startValue = startValue.substring(0, extMark);
			}

			// Example: "(555) 123-4567 x89" leaves extension "89" and ten digits, so area 555,
			// exchange 123, remainder 4567.
			startValue = NumberUtils.removeNonIntegerChars(startValue);
			int len = startValue.length();
			if (len == 7) {
				result.exchange = startValue.substring(0, 3);
				result.remainder = startValue.substring(3, 7);
			} else if (len == 10) {
				result.areaCode = startValue.substring(0, 3);
				result.exchange = startValue.substring(3, 6);
				result.remainder = startValue.substring(6, 10);
			} else if (len > 10) {
				result.countryCode = startValue.substring(0, len-10);
				startValue = startValue.substring(len-10);
				result.areaCode = startValue.substring(0, 3);
				result.exchange = startValue.substring(3, 6);
				result.remainder = startValue.substring(6, 10);
			} else {
				// Any other count, zero included, is kept whole as the remainder.
				result.remainder = startValue;
			}

			return result;
		}
		String externalFormat() {
			// Joins only the parts that were set, so the example renders "(555) 123-4567 #89".
			return (countryCode == null ? "" : countryCode + ' ') +
					(areaCode == null ? "" : '(' + areaCode + ") ") +
					(exchange == null ? "" : exchange + '-') +
					remainder +
					(extension == null ? "" : " #" + extension);
		}

		String internalFormat() {
			// The same example gives "5551234567x89"; a country code is not written.
			return (areaCode == null ? "" : areaCode) + (exchange == null ? "" : exchange) + remainder + (extension == null ? "" : "x" + extension);
		}

		public String getCountryCode() {
			return countryCode;
		}

		public String getAreaCode() {
			return areaCode;
		}

		public String getExchange() {
			return exchange;
		}

		public String getRemainder() {
			return remainder;
		}

		public String getExtension() {
			return extension;
		}
	}
}
