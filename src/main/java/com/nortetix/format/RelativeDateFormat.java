/*
 * Renders a Date as an English phrase relative to the current clock, such as "5 minutes ago" or
 * "tomorrow". format passes the date to formatWorker, which rounds the gap to whole seconds and
 * walks a ladder of thresholds from seconds up to years. Each phrase ends with the fixed past term
 * or the settable future term, and numFormat spells small counts as words. Parsing is not
 * supported.
 */
package com.nortetix.format;

import com.nortetix.shared.StringUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RelativeDateFormat extends Format {

	private final String pastTerm = "ago";
	private String futureTerm = "from now";

	@Override
	public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
		// A non-Date argument fails this cast; null gives an empty string.
		String formatted = formatWorker((Date) obj);
		// Only the end index is set, to this text's length, not its offset in the buffer.
		pos.setEndIndex(formatted.length());
		return toAppendTo.append(formatted);
	}

	private String formatWorker(Date date) {
		if (date == null) {
			return "";
		}

		long now = System.currentTimeMillis();
		long when = date.getTime();
		// Positive when the date is ahead of now; a gap of 0 counts as future, giving "zero
		// seconds from now".
		int seconds = (int) Math.round((when - now) / 1000.0);
		boolean inThePast = seconds < 0;

		String term = StringUtils.emptyStringForNull(inThePast ? pastTerm : futureTerm);
		// Puts a space before the term unless it starts with whitespace; an empty term adds no
		// suffix.
		if (!StringUtils.isEmpty(term) && !Character.isWhitespace(term.charAt(0)))
			term = " " + term;

		seconds = Math.abs(seconds);

		// less than a minute
		if (seconds < 60) {
			return seconds == 1 ? "one second" + term : numFormat(seconds) + " seconds" + term;
		}

		// less than two minutes
		if (seconds < 120) {
			return "a minute" + term;
		}

		// between two minutes and 44 minutes, 59 seconds
		int minutes = seconds / 60;
		// 2700 seconds is 45 minutes; 600 seconds ago gives "10 minutes ago".
		if (seconds < 2700) {
			return minutes + " minutes" + term;
		}

		// between 45 minutes and an hour and a half
		if (seconds < 5400) {
			return "an hour" + term;
		}

		// now, we start dealing with hours
		int hours = minutes / 60;
		// 86400 is one day; 7200 seconds ahead gives hours 2 and "2 hours from now".
		if (seconds < 86400) {
			return hours + " hours" + term;
		}

		// between 1 day and 2 days
		if (seconds < 172800) {
			// These two phrases take no term.
			return inThePast ? "yesterday" : "tomorrow";
		}

		// between 2 days and a month
		int days = hours / 24;
		if (seconds < 2592000) {
			return days + " days" + term;
		}

		// between 30 days and 360 days
		int months = days / 30;
		// 31104000 is 360 days; 200 days ago gives months 6, "six months ago".
		if (seconds < 31104000) {
			return months <= 1 ? "one month" + term : numFormat(months) + " months" + term;
		}

		// 360 days or more
		int years = days / 365;
		return years <= 1 ? "one year" + term : numFormat(years) + " years" + term;
	}

	private String numFormat(int howMany) {
		switch (howMany) {
			case 0: return "zero";
			case 1: return "one";
			case 2: return "two";
			case 3: return "three";
			case 4: return "four";
			case 5: return "five";
			case 6: return "six";
			case 7: return "seven";
			case 8: return "eight";
			case 9: return "nine";
			case 10: return "ten";
			case 11: return "eleven";
			case 12: return "twelve";
			case 13: return "thirteen";
			default: return String.valueOf(howMany);
		}
	}

	@Override
	public Object parseObject(String source, @NotNull ParsePosition pos) {
		throw new UnsupportedOperationException("RelativeDateFormat does not support parsing text input");
	}

	public void setFutureTerm(@Nullable String futureTerm) {
		this.futureTerm = futureTerm;
	}

	public String getFutureTerm() {
		return futureTerm;
	}
}
