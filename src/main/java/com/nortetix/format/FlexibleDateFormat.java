package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates written in any of several common forms, trying one pattern after another:
 * <ul>
 *     <li>RFC 1123, as in HTTP headers: <code>Tue, 15 Nov 1994 08:12:31 GMT</code></li>
 *     <li>ISO 8601: <code>2024-03-05T14:30:00.000Z</code>, <code>2024-03-05T14:30:00+01:00</code>, <code>2024-03-05T14:30:00</code></li>
 *     <li><code>2024-03-05 14:30:00</code>, <code>2024-03-05</code></li>
 *     <li>US: <code>3/5/2024 2:30:00 PM</code>, <code>3/5/2024 2:30 PM</code>, <code>3/5/2024 14:30:00</code>, <code>3/5/2024 14:30</code>, <code>3/5/2024</code></li>
 * </ul>
 * A pattern matches only if it takes up the whole rest of the text. Dates are formatted as
 * <code>M/d/yyyy h:mm:ss a</code>, which parsing accepts.
 */
public class FlexibleDateFormat extends DateFormat
{
	private static final String[] PATTERNS = {
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
			"M/d/yyyy h:mm:ss a",
			"M/d/yyyy h:mm a",
			"M/d/yyyy H:mm:ss",
			"M/d/yyyy H:mm",
			"M/d/yyyy",
	};

	private static final String FORMAT_PATTERN = "M/d/yyyy h:mm:ss a";

	public FlexibleDateFormat()
	{
		calendar = Calendar.getInstance();
		numberFormat = NumberFormat.getIntegerInstance();
	}

	private SimpleDateFormat formatFor(String pattern)
	{
		SimpleDateFormat result = new SimpleDateFormat(pattern, Locale.US);
		result.setLenient(false);
		result.setTimeZone(getTimeZone());
		return result;
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
	{
		return formatFor(FORMAT_PATTERN).format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos)
	{
		int start = pos.getIndex();
		int end = source.length();
		while (end > start && Character.isWhitespace(source.charAt(end - 1)))
			end--;
		for (String pattern : PATTERNS)
		{
			ParsePosition attempt = new ParsePosition(start);
			Date result = formatFor(pattern).parse(source, attempt);
			if (result != null && attempt.getIndex() == end)
			{
				pos.setIndex(source.length());
				return result;
			}
		}
		pos.setErrorIndex(start);
		return null;
	}
}
