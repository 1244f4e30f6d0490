/*
 * Converts a count of seconds to "h:mm:ss" text and back. format takes any Number, or a Date read
 * as epoch seconds, pads minutes and seconds to two digits and leaves hours unbounded; showSeconds
 * false drops the seconds field. parseObject reads colon-separated fields as hours, minutes, then
 * seconds and returns the signed total as an Integer. The one-argument overloads turn a failed
 * parse into a ParseException.
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.StringTokenizer;

public class SecondsDurationFormatter extends Format {

	public boolean showSeconds = true;

	public SecondsDurationFormatter() {
	}

	public SecondsDurationFormatter(boolean showSeconds) {
		this.showSeconds = showSeconds;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// support Date objects for immediate use in MessageFormat
		if (obj instanceof Date)
			obj = ((Date) obj).getTime() / 1000L;

		if (obj == null)
			return toAppendTo;
		else if (!(obj instanceof Number))
			throw new IllegalArgumentException("obj is not of the correct type: " + obj.toString());

		// Longs and fractional values are narrowed by intValue.
		int rawTime = ((Number) obj).intValue();

		if (rawTime < 0) {
			toAppendTo.append('-');
			rawTime = Math.abs(rawTime);
		}
		// Example: 3725 gives hours 1, minutes 2, seconds 5, written "1:02:05"; -90 writes
		// "-0:01:30".
		long seconds = rawTime % 60;
		long minutes = (rawTime / 60) % 60;
		long hours = rawTime / 3600;

		toAppendTo.append(hours);
		toAppendTo.append(':');
		if (minutes < 10) {
			toAppendTo.append('0');
		}
		toAppendTo.append(minutes);
		if (showSeconds) {
			toAppendTo.append(':');
			if (seconds < 10)
				toAppendTo.append('0');
			toAppendTo.append(seconds);
		}
		return toAppendTo;
	}

	public Object parseObject(String source) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Object result = parseObject(source, pos);
		// The two-argument parse signals failure only through the error index, so that is checked
		// rather than the null result.
		if (pos.getErrorIndex() != -1)
			throw new ParseException("Unparseable duration: \"" + source + "\"", pos.getErrorIndex());

		return result;
	}

	public Object parseObject(String source, ParsePosition pos) {
		// Null or empty text parses as zero.
		if (source == null || source.length() == 0)
			return new Integer(0);

		int total = 0;
		// The first field is always hours, so "30" alone is 108000 and "1:02:05" is 3725. After
		// the third field the multiplier reaches 0, so further fields add nothing.
		int multiplier = 3600;
		int sign = 1;

		if (source.substring(0, 1).equals("-")) {
			sign = -1;
			source = source.substring(1);
		}

		try {
			StringTokenizer tk = new StringTokenizer(source, ":");
			while (tk.hasMoreTokens()) {
				String curToken = tk.nextToken();
				int dotIndex = curToken.indexOf('.'); // milliseconds are ignored

				// A fraction is dropped only in the seconds field; a dot in hours or minutes makes
				// parseInt fail.
				if (multiplier == 1 && dotIndex != -1) {
					String remainder = curToken.substring(dotIndex + 1);
					curToken = curToken.substring(0, dotIndex);
				}

				total += Integer.parseInt(curToken) * (multiplier);
				multiplier = multiplier / 60;
			}
		} catch (NumberFormatException ex) {
			pos.setErrorIndex(String.valueOf(total).length());
			return null;
		}

		return new Integer(total * sign);

	}

	/**
	 * Parses the first argument, formats the result back, and prints both.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Usage: SecondsDurationFormatter hh:mm:ss");
		} else {
			try {
				System.out.println("- Converting " + args[0] + " to Integer:");
				SecondsDurationFormatter format = new SecondsDurationFormatter();
				Integer timestamp = (Integer) format.parseObject(args[0]);
				System.out.println(timestamp);

				System.out.println("Converting back to String");
				String result = format.format(timestamp);
				System.out.println(result);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public Integer parse(String s) throws ParseException {
		return (Integer) this.parseObject(s);
	}
}
