package com.nortetix.shared;

/**
 * Number helpers.
 */
public class NumberUtils
{
	/** The digits 0-9 of the text, in order; every other character is dropped. */
	public static String removeNonIntegerChars(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
		}
		return sb.toString();
	}
}
