/*
 * Flattens an XML document into a map through SAX callbacks that share one path buffer.
 * startElement appends "name/" and endElement cuts it off again. Trimmed non-empty text is stored
 * under the current path, and each attribute under that path without its trailing slash plus
 * "[@name]". For <a><b x="1">t</b></a> the map holds "a/b/" to "t" and "a/b[@x]" to "1".
 */
package com.nortetix.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses an XML document into a flat map of element paths and attribute
 * paths to their text values.
 */
public class SimpleXmlParser {
	private StringBuffer currentElement;
	private XMLReader xReader;
	private EventHandler handler;

	private Map<String, String> values;
	
	public SimpleXmlParser() {
		try {
			xReader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			xReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) {
			ex.printStackTrace();
		}
		handler = new EventHandler();
		xReader.setContentHandler(handler);
		xReader.setErrorHandler(handler);
	}
	
	/**
	 * Synchronized because the buffer and map are per-instance state reset here. Each call returns
	 * a fresh map.
	 */
	public synchronized Map<String, String> parse(InputStream stream) throws IOException, SAXException {
		currentElement = new StringBuffer();
		values = new HashMap<String, String>();
		xReader.parse(new InputSource(stream));
		return values;
	}

	private class EventHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {						
			currentElement.append(qName + '/');
			for (int i = 0; i < atts.getLength(); i ++) {
				String attQName = atts.getQName(i);
				String attValue = atts.getValue(i);
				// normalize the path, removing a trailing slash if necessary
				String attNode = currentElement.toString();						
				if (attNode.endsWith("/")) {
					attNode = attNode.substring(0, attNode.length() - 1);
				}
				// A repeated element path overwrites its earlier attributes of the same name.
				values.put(attNode + "[@" + attQName + "]", attValue);
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			// Removes the name plus its slash, restoring the parent path, e.g. "a/b/" back to
			// "a/".
			currentElement.setLength(currentElement.length() - qName.length() - 1);
		}
		
		@Override
		public void characters(char[] ch, int offset, int length) {
			String theString = new String(ch, offset, length).trim();
			if (theString.length() > 0) {
				// Repeated paths overwrite, so for same-named siblings only the last text remains.
				values.put(currentElement.toString(), theString);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Parses the file named by the first argument and prints the resulting map.
		Map<String, String> result = new SimpleXmlParser().parse(new FileInputStream(args[0])); 
		System.out.println(result);
	}
}
