/*
 * Writes XML as a stream of calls on a wrapped Writer, tracking in isInElement whether a start tag
 * still lacks its ">". startElement emits the XML declaration once, unless the constructor flag
 * skipped it, then closes any open tag. Attributes are allowed only while a tag is open, and text
 * or a child element closes it. For example, startElement("a"), attributePair("x","1"),
 * endElement("a") yields <a x="1"/>.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * A minimal streaming XML writer
 */
public class SimpleXMLWriter extends Writer {
	Writer writer;
	
	private boolean isInElement;
	private boolean didWriterDoctype;
	
	public SimpleXMLWriter(Writer writer) {
		this.writer = writer;
	}
	
	public SimpleXMLWriter(Writer writer, boolean omitXmlDeclaration) {
		this.writer = writer;
		// true suppresses the XML declaration.
		this.didWriterDoctype = omitXmlDeclaration;
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Raw Writer calls go through characters, so they are escaped and close an open tag just
		// like text.
		this.characters(new String(cbuf, off, len));
	}

	@Override
	public void flush() throws IOException {
		this.writer.flush();
	}

	@Override
	public void close() throws IOException {
		this.writer.close();
	}
	
	public void startElement(String elementName) throws IOException {
		if (!this.didWriterDoctype)
			this.writeDocType();
		this.closeOpenElementTag();
		this.writer.write("<");
		this.writer.write(elementName);
		this.isInElement = true;
	}
	
	protected void writeDocType() throws IOException {
		this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		this.didWriterDoctype = true;
	}

	private void closeOpenElementTag() throws IOException {
		if (this.isInElement) {
			this.writer.write('>');
			this.isInElement = false;
		}
	}
	
	public void attributePair(String attrName, String value) throws IOException {
		// Valid only between startElement and the first text, child or endElement.
		if (!this.isInElement) throw new IllegalStateException("Cannot write attribute after closing the element tag.");
		this.writer.write(' ');
		this.writer.write(attrName);
		this.writer.write("=\"");
		this.writer.write(this.encodedAttributeValue(value));
		this.writer.write('"');
	}
	
	public void characters(String data) throws IOException {
		this.closeOpenElementTag();
		this.writer.write(this.encodedCharacterData(data));
	}
	
	public void endElement(String elementName) throws IOException {
		// A tag that is still open has no content, so the element self-closes. The name is not
		// checked against the one opened.
		if (this.isInElement) {
			this.writer.write("/>");
			this.isInElement = false;
		} else {
			this.writer.write("</");
			this.writer.write(elementName);
			this.writer.write('>');
		}
	}
	
	private String encodedAttributeValue(String data) {
		return StringUtils.escapeXMLString(data);
	}

	private String encodedCharacterData(String data) {
		return StringUtils.escapeXMLString(data);
	}
}
