package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class WordWrapFormatter extends Format
{

	private String indentTemplate = "";
	
	private int indentTemplateCharCount;
	
	private String breakTemplate = "\n";
	
	private boolean isHtmlAware = false;
	
	private int wrapLength = 70;
	private int strictMaxLength = Integer.MAX_VALUE;
	
	private boolean stripMultipleLineBreaks = true;
	
	public WordWrapFormatter()
	{
		super();
		
		indentTemplate = "";
		breakTemplate = "\n";
		isHtmlAware = false;
		
		wrapLength = 70;
		strictMaxLength = Integer.MAX_VALUE;
	}
	
	public static WordWrapFormatter getHtmlInstance()
	{
		WordWrapFormatter result = new WordWrapFormatter();
		
		result.setBreakTemplate("<br/>");
		result.setIndentTemplate(null);
		result.setHtmlAware(true);
		
		return result;
	}
	
	public static WordWrapFormatter getPlainTextInstance()
	{
		WordWrapFormatter result = new WordWrapFormatter();
		
		result.setBreakTemplate("\n");
		result.setHtmlAware(false);
		result.setIndentTemplate(null);
		result.setWrapLength(60);
		result.setStrictMaxLength(70);
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos)
	{
		if (obj == null) return toAppendTo;
		String s = (String) obj;
		int len = s.length();
		
		int charCount = 0;
		char c;
		// start of the last string appended to toAppendTo
		int lastAppendedIndex = 0;
		boolean didBreak = false;
		
		for (int i = 0; i < len; i++)
		{
			c = s.charAt(i);
			
			if (isHtmlAware && c == '<')
			{
				// skip past the HTML tag
				// TODO could consider after-the-fact adding on the length of an opening <a> tag so that if it wraps that makes more sense
				System.out.println("Found opening HTML tag at " + i);
				while (s.charAt(i) != '>' && ++i != len) {}
			}
			// hardcoded line breaks
			else if (c == '\n')
			{
				toAppendTo.append(s.substring(lastAppendedIndex, i++));
				toAppendTo.append('\n');
				didBreak = true;
			}
			// approaching max length, break at the next word
			else if ((charCount >= this.wrapLength && Character.isWhitespace(c)) || charCount >= strictMaxLength)
			{
				toAppendTo.append(s.substring(lastAppendedIndex, i));
				toAppendTo.append('\n');
				didBreak = true;
			}
			
			if (didBreak)
			{
				// possibly use regexp "^\\s+$" and skip until we come across something NOT whitespace
				while (i < len && Character.isWhitespace(s.charAt(i))
					&& (s.charAt(i) != '\n' || stripMultipleLineBreaks))
				{
					i++;
				}
				
				i--;
				didBreak = false;
				// not sure why this has to have 1 added to it
				lastAppendedIndex = i + 1;
				
				toAppendTo.append(this.indentTemplate);
				
				charCount = indentTemplateCharCount;
				
			}
			else
			{
				charCount++;				
			}
			
		}
		
		toAppendTo.append(s.substring(lastAppendedIndex));
		return toAppendTo;
	}
	
	/* (non-Javadoc)
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		return null;
	}

	public String getIndentTemplate()
	{
		return indentTemplate;
	}

	public void setIndentTemplate(String indentTemplate)
	{
		this.indentTemplate = indentTemplate;
		
		if (indentTemplate != null)
		{
			String decodedTemplate = indentTemplate.replaceAll("&nbsp;", " ");
			decodedTemplate = decodedTemplate.replaceAll("\\\\t", "    ");
			this.indentTemplateCharCount = decodedTemplate.length();
		}
		else
		{
			this.indentTemplate = "";
			this.indentTemplateCharCount = 0;
		}
	}

	public String getBreakTemplate()
	{
		return breakTemplate;
	}

	public void setBreakTemplate(String breakTemplate)
	{
		this.breakTemplate = breakTemplate;
	}

	public void setHtmlAware(boolean htmlAware)
	{
		this.isHtmlAware = htmlAware;
	}

	public void setWrapLength(int wrapLength)
	{
		this.wrapLength = wrapLength;
	}

	public void setStrictMaxLength(int strictMaxLength)
	{
		this.strictMaxLength = strictMaxLength;
	}

	public static void main(String[] args)
	{
		System.out.println("");
		
		String body = "Instructions and Positions: instructions & positions. "
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "Supercalifragilisticexpialidocious! "
		+ "Supercalifragilisticexpialidocious! "
		+ "Supercalifragilisticexpialidocious! "
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "Supercalifragilisticexpialidocious! "
		+ "Supercalifragilisticexpialidocious! "
		+ "Supercalifragilisticexpialidocious! "
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions.\n"
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped."
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "<a href=\"http://www.sample.example/foo\">This is a link to a long URL</a>.  If HTML aware, the formatter should not include the length of the URL."
		+ "This instructions field has line breaks innit.  "
		+ "Long amounts of text.  Text should be wrapped.  "
		+ "instructions & positions. "
		+ "Publications: n/a\n"
		+ "Recruiter Fax: 555 010 0100\n"
		+ "Ad Dates: 1/2/32\n"
		+ "Response Information: quo lipsum ipsum bitty bam bam.\n"
		+ "adStyle: \n"
		+ "Attachment.filename: base64.php\n"
		+ "Recruiter Phone: 555 010 0100\n"
		+ "0.0.6.4.6.0.1.1.1.0: bla\n"
		+ "Attachment.mimetype: application/octet-stream\n"
		+ "Recruiter Email: recruiter@sample.example";
		
		WordWrapFormatter instance = new WordWrapFormatter();
		instance.isHtmlAware = false;
		instance.setWrapLength(65);
		instance.setStrictMaxLength(75);
		instance.setBreakTemplate("\n");
		instance.setIndentTemplate(null);

		System.out.println("\n==== HTML-AWARE ===\n");
		instance.setHtmlAware(true);
		System.out.println(instance.format(body));
	}

	public boolean isStripMultipleLineBreaks()
	{
		return stripMultipleLineBreaks;
	}

	public void setStripMultipleLineBreaks(boolean stripMultipleLineBreaks)
	{
		this.stripMultipleLineBreaks = stripMultipleLineBreaks;
	}

	public int getWrapLength()
	{
		return wrapLength;
	}

}
