package com.nortetix.format;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Format for reading and writing timestamps based on universal coordinated time.  This has no
 * locale specific functionality.
 */
public class UTCTimestampFormat extends SimpleDateFormat
{
	public final static TimeZone UTC = TimeZone.getTimeZone("UTC");

	public UTCTimestampFormat()
	{
		super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		setTimeZone(UTC);
	}

	public Date parse(String source) throws ParseException
	{
		return parse(source, new ParsePosition(0));
	}

	public Date parse(String text, ParsePosition pos)
	{
		if (text == null)
			return null;

		// Timestamps without milliseconds get ".000" added so that they match the pattern
		if (text.endsWith("Z")) {
			if (text.charAt(text.length() - 5) != '.')
				text = text.substring(0, text.length() - 1) + ".000Z";
		}

		return super.parse(text, pos);
	}
}
