/*
 * Scales a byte count by powers of 1024 to the largest unit that keeps the value under 1024, shown
 * with at most one decimal and US separators.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a number of bytes for people to read: "512 bytes", "1.5 KB", "3.2 MB" (1 KB = 1024 bytes).
 * Parsing is not supported: {@link #parse(String, ParsePosition)} returns null.
 */
public class ByteLengthFormat extends NumberFormat
{
	private static final String[] UNITS = { "KB", "MB", "GB", "TB", "PB", "EB" };

	/**
	 * Locale.US keeps the dot and comma fixed whatever the default locale; the pattern drops a
	 * trailing .0.
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (Math.abs(number) < 1024)
			return toAppendTo.append(decimalFormat.format(number)).append(" bytes");
		int unit = -1;
		// For 1536, one division gives 1.5 and unit 0, printed as 1.5 KB; values past 1024 EB stay
		// in EB.
		while (Math.abs(number) >= 1024 && unit < UNITS.length - 1)
		{
			number /= 1024;
			unit++;
		}
		return toAppendTo.append(decimalFormat.format(number)).append(' ').append(UNITS[unit]);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
	{
		return format((double) number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition)
	{
		return null;
	}
}
