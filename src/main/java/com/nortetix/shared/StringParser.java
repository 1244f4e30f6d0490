package com.nortetix.shared;

import com.nortetix.io.IOUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A generic string parser
 * Provides methods for finding bits of strings between given substrings, as well as wrapper methods for String.indexOf.
 * Also provides methods to modify the text to trim out whitespace, translate characters, etc.
 *
 */
public class StringParser
{
	protected String theText;
	protected String lowercaseText;
	protected int currentMarker = 0;

	protected int tokenStart = 0;
	protected int tokenEnd = 0;

	public StringParser(String theText)
	{
		this.theText = theText;
	}

	/**
	 * Pass in a string with HTML tags and get the string without the tags.
	 * <pre>
	 * stripTags("your string here"): returns "your string here"
	 * stripTags("your <b>string here"): returns "your string here"
	 * </pre>
	 *
	 * @param input
	 * @return string with tags stripped out.
	 */
	public static String stripTags(String input)
	{
		if (input == null)
		{
			return null;
		}

		StringBuilder out = new StringBuilder();
		char[] chars = input.toCharArray();
		boolean omit = false;
		for (char aChar : chars)
		{
			switch (aChar)
			{
				case '<':
					omit = true;
					break;
				case '>':
					omit = false;
					break;
				default:
					if (!omit)
					{
						out.append(aChar);
					}
					break;
			}
		}
		return out.toString();
	}

	protected String lowercaseText()
	{
		if (lowercaseText == null)
		{
			lowercaseText = theText.toLowerCase();
		}
		return lowercaseText;
	}

	/**
	 * Gets the string after the start mark, up to the end of the current string.
	 * For the text "The quick brown fox jumped over the lazy dog":
	 * <pre>
	 * getStringAfter("jumped", false) returns " over the lazy dog"
	 * getStringAfter("jumped", true) returns "jumped over the lazy dog"
	 * </pre>
	 *
	 * @param startMark
	 * @param includeMarkers
	 */
	public String getStringAfter(String startMark, boolean includeMarkers)
	{
		return getStringAfter(currentMarker, startMark, includeMarkers);
	}

	public String getStringAfter(int startFrom, String startMark, boolean includeMarkers)
	{
		return getStringBetween(startFrom, startMark, null, includeMarkers);
	}

	/**
	 * Returns the string between a starting marker and and end marker. The search ignores case.
	 *
	 * @param startMark
	 * @param endMark
	 * @return Examples: <pre>"The quick brown fox jumped over the lazy dog", "brown", "over"</pre>
	 */
	public String getStringBetween(String startMark, String endMark, boolean includeMarkers)
	{
		return getStringBetween(currentMarker, startMark, endMark, includeMarkers);
	}

	/**
	 * A generic base method from which getStringBetween uses.
	 */
	public String getStringBetween(int startFrom, String startMark, String endMark, boolean includeMarkers)
	{
		if (startFrom == -1)
		{
			return null;
		}

		final boolean caseSensitive = false;
		int startCursor;
		int endCursor = -1;
		int tempMarker = 0;
		int startMarkLength = 0;
		int endMarkLength = 0;

		if (startMark == null)
		{
			startCursor = startFrom;
		}
		else
		{
			startCursor = indexOf(startMark, startFrom, caseSensitive);
			startMarkLength = startMark.length();
		}

		// If there is valid text between the markers, return a substring of just that.
		if (startCursor != -1)
		{
			tempMarker = startCursor + startMarkLength;

			if (endMark == null)
			{
				endCursor = theText.length();
			}
			else
			{
				endCursor = indexOf(endMark, tempMarker, caseSensitive);
				endMarkLength = endMark.length();
			}
		}

		if (startCursor != -1 && endCursor != -1)
		{
			// Update our current marker reference
			if (endMark == null)
			{
				currentMarker = tempMarker;   // ...move marker just after the start mark if there was no end mark
			}
			else
			{
				currentMarker = endCursor + endMarkLength;   // ...move marker just after end marker if there was one
			}

			// Check if we are to keep bracketing markers
			if (includeMarkers)
			{
				endCursor += endMarkLength;
			}
			else
			{
				startCursor = tempMarker;
			}

			// Return the substring
			return theText.substring(startCursor, endCursor);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Always returns true; the search string is ignored.
	 * @param searchString
	 */
	public boolean hasMoreTokens(String searchString)
	{
		return true;
	}

	/**
	 * Checks to see if there are more tokens to be returned - specified in the same fashion as java.util.StringTokenizer
	 * @param startString
	 * @param endString
	 * @return
	 */
	public boolean hasMoreTokens(String startString, String endString)
	{
		tokenStart = indexOf(startString, currentMarker);
		if (tokenStart == -1)
		{
			return false;
		}

		int endIndex = indexOf(endString, tokenStart);
		if (endIndex == -1)
		{
			return false;
		}
		tokenEnd = endIndex + endString.length();

		currentMarker = tokenEnd;
		return true;
	}

	/**
	 * Returns the next token from this string tokenizer.
	 */
	public String nextToken()
	{
		return theText.substring(tokenStart, tokenEnd);
	}

	public int tokenStart()
	{
		return tokenStart;
	}

	public int tokenEnd()
	{
		return tokenEnd;
	}

	/**
	 * Replaces every occurrence of the search character in the text with the replace string.
	 *
	 * @return the number of occurrences replaced
	 */
	public int findAndReplace(char searchChar, String replaceString)
	{
		int occurrences = 0;
		int currentPosition = 0;
		if ((currentPosition = theText.indexOf(searchChar)) != -1)
		{
			int textLength = theText.length();
			int previousMarker = 0;
			StringBuilder tempBuffer = new StringBuilder(textLength + replaceString.length());

			do
			{
				tempBuffer.append(theText.substring(previousMarker, currentPosition) + replaceString);
				previousMarker = currentPosition + 1;
				occurrences++;
			}
			while (previousMarker < textLength && (currentPosition = theText.indexOf(searchChar, previousMarker)) != -1);

			if (previousMarker < textLength)
			{
				tempBuffer.append(theText.substring(previousMarker));
			}
			theText = tempBuffer.toString();
			return occurrences;
		}

		return occurrences;
	}

	/**
	 * Returns the index within this string of the first occurrence of the specified substring, ignoring case.
	 *
	 * @param searchString
	 * @return The index of the first occurrence of the search string, or -1 if it is not found
	 * @see String#indexOf(String)
	 */
	public int indexOf(String searchString)
	{
		return indexOf(searchString, 0, false);
	}

	public int indexOf(String searchString, boolean caseSensitive)
	{
		return indexOf(searchString, 0, caseSensitive);
	}

	public int indexOf(String searchString, int startPoint)
	{
		return indexOf(searchString, startPoint, false);
	}

	/**
	 * Returns the index within this string of the first occurrence of the specified substring, starting at the
	 * specified index. If caseSensitive is false, a lowercase copy of the current theText is searched for the
	 * lowercased search string.
	 *
	 * @param searchString
	 * @param startPoint
	 * @param caseSensitive
	 * @return The index of the first occurrence of the search string, or -1 if it is not found
	 * @see String#indexOf(String, int)
	 */
	public int indexOf(String searchString, int startPoint, boolean caseSensitive)
	{
		if (caseSensitive)
		{
			return theText.indexOf(searchString, startPoint);
		}
		else  //i.e. !caseSensitive
		{
			return lowercaseText().indexOf(searchString.toLowerCase(), startPoint);
		}
	}


	@Override
	public String toString()
	{
		return theText;
	}

	public int currentMarker()
	{
		return currentMarker;
	}

	public void setCurrentMarker(int newMarker)
	{
		currentMarker = newMarker;
	}

	public void incrementCurrentMarker(int increment)
	{
		currentMarker += increment;
	}

	/**
	 * Returns the text currently being parsed
	 *
	 * @return the current string contents.
	 * @fixme this is redundant with toString()
	 */
	public String getString()
	{
		return theText;
	}

	/**
	 * Normal encode URL doesn't work for file names. This gets around that problem.
	 *
	 * @return the encoded file url.
	 */
	public String encodeFileURL()
	{
		if (theText == null)
		{
			return null;
		}
		theText = IOUtils.encode(theText);
		return translate(new String[] { "+", "%2F" }, new String[] { "%20", "/" });
	}


	/**
	 * Removes characters at the beginning and the end of the current text.
	 *
	 * @param characterList String of characters to trim from ends of text
	 * @return trimmed version of the text
	 * @see #ltrim
	 * @see #rtrim
	 */
	public String trim(String characterList)
	{
		rtrim(characterList);
		return ltrim(characterList);
	}


	/**
	 * Removes all characters in the character list from the start of the string
	 *
	 * @param characterList
	 */
	public String ltrim(String characterList)
	{
		if (theText == null)
		{
			return null;
		}

		int i;
		for (i = 0; i < theText.length(); i++)
		{
			char c = theText.charAt(i);
			if (characterList.indexOf(c) == -1)
			{
				break;
			}
		}
		if (i == theText.length())
		{
			theText = "";   // ...text is all characters we are supposed to trim
		}
		else if (i != 0)
		{
			theText = theText.substring(i);
		}
		return theText;
	}

	/**
	 * Removes all characters in the character list from the end of the string
	 *
	 * @param characterList
	 */
	public String rtrim(String characterList)
	{
		if (theText == null)
		{
			return null;
		}

		int i;
		for (i = theText.length() - 1; i >= 0; i--)
		{
			char c = theText.charAt(i);
			if (characterList.indexOf(c) == -1)
			{
				break;
			}
		}
		if (i == -1)
		{
			theText = "";  // ...text is all characters we are supposed to trim
		}
		else if (i != theText.length() - 1)
		{
			theText = theText.substring(0, i + 1);
		}
		return theText;
	}

	/**
	 * Replaces every occurrence of each string in from with the string at the same position in to:
	 * <pre>
	 * translate(new String[]{"A"}, new String[]{"a"})
	 * </pre>
	 * Note: Could be done more efficiently by modifying existing char array directly if from.length == to.length,
	 * but for simplicity and generality, worrying about  only direct translations isn't worth it.
	 */
	public String translate(String[] from, String[] to)
	{
		final String in = theText;
		if (in == null || in.length() == 0)
		{
			return in;
		}

		if (from.length != to.length)
		{
			throw new IllegalArgumentException("The length of the from array must equal the length of the to array");
		}

		StringBuilder out = new StringBuilder(in.length() + 32);
		char[][] patterns = new char[from.length][];
		int len = 0;
		for (int i = 0; i < from.length; i++)
		{
			patterns[i] = from[i].toCharArray();
		}

		int lastMatch = 0;
		final int length = in.length();
		final int patternsLength = patterns.length;
		for (int i = 0; i < length; i++)
		{
			int patternIndex = 0;
			patternMatch:
			while (patternIndex < patternsLength)
			{
				for (int letter = 0; letter < patterns[patternIndex].length; letter++)
				{
					if (i + letter >= length || patterns[patternIndex][letter] != in.charAt(i + letter))
					{
						patternIndex++;
						continue patternMatch;
					}
				}

				// if we get here it was a match. Add to out the in up to this point, plus the corresponding to pattern
				out.append(in.substring(lastMatch, i));
				out.append(to[patternIndex]);

				// Update the matching location
				i += patterns[patternIndex].length - 1;
				lastMatch = i + 1;
				break;
			}
		}

		if (lastMatch == 0)
		{
			return in;
		}

		// Append from the lastMatch to the end to the out
		out.append(in.substring(lastMatch));
		theText = out.toString();
		return theText;
	}

	/**
	 * Strips all tags from the string except for the ones passed in the allowedTags array
	 *
	 * @param allowedTags Array of allowed HTML tags not to be stripped
	 * @return All tags except those passed in the allowedTags array are stripped.
	 */
	public String stripTags(String[] allowedTags)
	{
		Arrays.sort(allowedTags);

		final String raw = theText.toLowerCase();
		StringBuffer out = new StringBuffer(raw.length());

		int index = 0;
		int match = 0;
		int tmpMatch = 0;
		while (true)
		{
			match = raw.indexOf("<", index);
			if (match == -1)
			{
				out.append(theText.substring(index));
				break;
			}  // ...we have no more <'s or >'s

			out.append(theText.substring(index, match));
			index = match + 1;

			match = raw.indexOf(">", index);
			if (match == -1)
			{
				break;
			}  // ...we have no more <'s or >'s

			// Pull out the tag and check to see if it is in the list of tags not to be parsed
			String aTag = raw.substring(index, match);

			// Strip the slash from the front of a closing tag
			if (aTag.charAt(0) == '/')
			{
				aTag = aTag.substring(1);
			}

			tmpMatch = aTag.indexOf(" ");
			if (tmpMatch > 0)
			{
				aTag = aTag.substring(0, tmpMatch);
			}
			System.out.println("Found a tag: " + aTag);

			// Check to see if the tag is to be stripped by  Java binary search lookup of strings
			if (Arrays.binarySearch(allowedTags, aTag) >= 0)
			{
				out.append(theText.substring(index - 1, match + 1));
			}

			index = match + 1;
		}

		// If we have produced any output, update theText to it.
		if (out.length() > 0)
		{
			theText = out.toString();
		}

		return theText;
	}

	/**
	 * Splits the current text into a list of strings based on the given separator
	 *
	 * @param separator
	 * @return
	 */
	public List<String> split(String separator)
	{
		if (theText == null || separator == null)
		{
			return null;
		}

		LinkedList<String> out = new LinkedList<String>();

		int begin = 0;
		int end = 0;
		for (end = theText.indexOf(separator); end >= 0; end = theText.indexOf(separator, begin))
		{
			out.add(theText.substring(begin, end));
			begin = end + Math.max(1, separator.length());
		}
		out.add(theText.substring(begin));

		return out;
	}
}
