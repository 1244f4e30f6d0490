/*
 * Maps FileMaker clipboard data kinds to their format code strings and back, and detects a kind
 * from XML text. Each constant holds three codes: getFormatCode picks one by platform and major
 * version, while forCode searches every constant for any matching code. forXml and
 * getClipboardType run a SAX parse whose handler throws StopParseException at the first recognized
 * element, which turns that element's name into the result. A parse that finishes without one
 * raises InvalidClipboardException, and malformed XML yields plainText.
 */
package com.nortetix.fm;

import com.nortetix.Platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

// FileMaker Data Types

public enum ClipboardType {
	layout("dyn.ah62d4rv4gk8zuxnqgk", "dyn.agk8zuxnqm6", "Mac-XML2"),
	script("dyn.ah62d4rv4gk8zuxnxkq", "dyn.agk8zuxnxkq", "Mac-XMSC"),
	scriptStep("dyn.ah62d4rv4gk8zuxnxnq", "dyn.agk8zuxnxnq", "Mac-XMSS"),
	field("dyn.ah62d4rv4gk8zuxngku", "dyn.agk8zuxngku", "Mac-XMFD"),
	table("dyn.ah62d4rv4gk8zuxnykk", "dyn.agk8zuxnykk", "Mac-XMTB"),
	customFunction("dyn.ah62d4rv4gk8zuxngm2", "dyn.agk8zuxngm2", "Mac-XMFN"),
	plainText("com.apple.traditional-mac-plain-text", "com.apple.traditional-mac-plain-text", "CF_TEXT");

	private String mac12Format;
	private String mac11Format;
	private String winFormat;
	private static final Logger log = Logger.getLogger(ClipboardType.class.getName());

	/**
	 * Each constant passes exactly three codes, in the order mac12, mac11, win; fewer would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	ClipboardType(String ... formats) {
		this.mac12Format = formats[0];
		this.mac11Format = formats[1];
		this.winFormat = formats[2];
	}

	public static ClipboardType forCode(@NotNull String code) {
		for (ClipboardType value : values()) {
			// Constants are tried in declaration order and the first with any equal code wins;
			// plainText repeats one code in two slots, which makes no difference to the match. A
			// null code throws NullPointerException.
			if (code.equals(value.mac12Format) || code.equals(value.mac11Format) || code.equals(value.winFormat)) {
				return value;
			}
		}
		throw new IllegalArgumentException("No clipboard type matches code " + code);

	}

	/**
	 * Creates a SAX parser that does not resolve external entities or load external DTDs.
	 */
	static SAXParser newParser() throws ParserConfigurationException, SAXException {
		// Feature flags are set before newSAXParser so that every parser built here carries them;
		// forXml and getClipboardType each call this once per parse.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			// the parser in use does not offer these features
		}
		return factory.newSAXParser();
	}

	/**
	 * Given one of the FileMaker XML Clipboard data formats, we will use a SAX parser to parse it. Parsing stops at
	 * the first element that identifies a known FileMaker type, which tells us what type of data we are dealing
	 * with. If no such element is found, an InvalidClipboardException is thrown; if the data is not valid XML,
	 * plainText is returned.
	 *
	 * @param xml The XML data to inspect
	 * @return The ClipboardType, derived from the XML data
	 */
	public static ClipboardType forXml(@NotNull String xml) throws InvalidClipboardException {
		// StopParseException is itself a SAXException, so its catch must come before the
		// SAXException one, or every recognized type would be reported as plainText.
		try {
			SAXParser parser = newParser();
			DefaultHandler handler = new DefaultHandler() {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Names are matched by exact, case-sensitive qName, and other elements are
					// passed over, so the first match in document order decides; for example,
					// <Layout><Field/></Layout> gives layout.
					if ("Layout".equals(qName)) {
						throw new StopParseException(layout);
					}
					else if ("Field".equals(qName)) {
						throw new StopParseException(field);
					}
					else if ("Script".equals(qName)) {
						throw new StopParseException(script);
					} else if ("Step".equals(qName)) {
						throw new StopParseException(scriptStep);
					} else if ("BaseTable".equals(qName)) {
						throw new StopParseException(table);
					} else if ("CustomFunction".equals(qName)) {
						throw new StopParseException(customFunction);
					}
				}
			};
			StringReader reader = new StringReader(xml);
			try {
				// A normal return means the whole document parsed with no recognized element,
				// which leads to the exception below.
				parser.parse(new InputSource(reader), handler);
			} finally {
				reader.close();
			}
			throw new InvalidClipboardException("The provided XML data contains valid XML, but it is not a recognized FileMaker type");
		} catch (StopParseException e) {
			return e.getType();
		} catch (SAXException e) {
			log.warning("The clipboard does not contain valid XML");
			return plainText;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}


	public static class StopParseException extends SAXException {
		private ClipboardType type;

		private StopParseException(ClipboardType type) {
			super("Stopped Parsing");
			this.type = type;
		}

		public ClipboardType getType() {
			return type;
		}
	}

	public String getFormatCode(int majorVersion, @Nullable Boolean isMac) {
		// A null isMac defers to the running platform; an explicit value lets callers get another
		// platform's code.
		boolean mac = isMac == null ? Platform.isMac() : isMac;
		if (mac) {
			// On a Mac, major version 12 or later selects mac12Format and anything lower, for
			// example 11, selects mac11Format; other platforms get winFormat whatever the version.
			if (majorVersion >= 12) {
				return mac12Format;
			}
			return mac11Format;
		}
		else {
			return winFormat;
		}
	}


	/**
	 * Same detection as forXml, but the text is parsed from its UTF-8 bytes rather than as
	 * characters, so the parser decodes the stream itself.
	 */
	public static ClipboardType getClipboardType(String xmlData) throws InvalidClipboardException {
		try {
			SAXParser parser = newParser();
			DefaultHandler handler = new DefaultHandler() {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if ("Layout".equals(qName)) {
						throw new StopParseException(layout);
					}
					else if ("Field".equals(qName)) {
						throw new StopParseException(field);
					}
					else if ("Script".equals(qName)) {
						throw new StopParseException(script);
					} else if ("Step".equals(qName)) {
						throw new StopParseException(scriptStep);
					} else if ("BaseTable".equals(qName)) {
						throw new StopParseException(table);
					} else if ("CustomFunction".equals(qName)) {
						throw new StopParseException(customFunction);
					}
				}
			};
			// getBytes with a charset name can throw UnsupportedEncodingException, an IOException
			// that ends up rethrown unchecked below.
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
			parser.parse(bais, handler);
			throw new InvalidClipboardException("The provided XML data contains valid XML, but it is not a recognized FileMaker type");
		} catch (StopParseException e) {
			return e.getType();
		} catch (SAXException e) {
			log.warning("The clipboard does not contain valid XML");
			return plainText;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

}
