package com.nortetix.shared;

import java.util.Optional;

/**
 * String helpers used throughout the Nortetix libraries.
 */
public class StringUtils
{
	/** Line separator used in messages and log text. */
	public static final String CR = "\n";

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * @param trim if true, a string of only whitespace counts as empty
	 */
	public static boolean isEmpty(String s, boolean trim)
	{
		return s == null || (trim ? s.trim().length() == 0 : s.length() == 0);
	}

	public static String emptyStringForNull(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * The text between the first occurrence of <code>start</code> and the next occurrence of <code>end</code> after it.
	 * Empty if the source is null or either marker is not found.
	 */
	public static Optional<String> textBetween(String source, String start, String end)
	{
		if (source == null)
			return Optional.empty();
		int from = source.indexOf(start);
		if (from == -1)
			return Optional.empty();
		from += start.length();
		int to = source.indexOf(end, from);
		if (to == -1)
			return Optional.empty();
		return Optional.of(source.substring(from, to));
	}

	public static String escapeXMLString(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		escapeXMLString(s, sb);
		return sb.toString();
	}

	public static void escapeXMLString(String s, StringBuilder out)
	{
		escapeXML(s, out);
	}

	public static void escapeXMLString(String s, StringBuffer out)
	{
		escapeXML(s, out);
	}

	private static void escapeXML(String s, StringBuilder out)
	{
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
	}

	private static void escapeXML(String s, StringBuffer out)
	{
		StringBuilder sb = new StringBuilder();
		escapeXML(s, sb);
		out.append(sb);
	}

	/** Joins the values' string forms, separator first. */
	public static String join(String separator, Object... values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/** How many times <code>pattern</code> occurs in <code>s</code>, without overlaps. */
	public static int patternCount(String s, String pattern)
	{
		if (isEmpty(s) || isEmpty(pattern))
			return 0;
		int count = 0;
		int index = s.indexOf(pattern);
		while (index != -1)
		{
			count++;
			index = s.indexOf(pattern, index + pattern.length());
		}
		return count;
	}

	/** Puts a backslash before each backslash, double quote and single quote. */
	public static String addSlashes(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/** Turns a bean property name into a column title: <code>firstName</code> becomes <code>First Name</code>. */
	public static String beautifyAttributeName(String name)
	{
		if (isEmpty(name))
			return name;
		StringBuilder sb = new StringBuilder(name.length() + 8);
		sb.append(Character.toUpperCase(name.charAt(0)));
		for (int i = 1; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)))
				sb.append(' ');
			sb.append(c);
		}
		return sb.toString();
	}
}
