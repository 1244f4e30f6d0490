/*
 * Converts XMLGregorianCalendar property values to and from their XML lexical text, storing the
 * value in the superclass. Text may be a date or a full timestamp.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyEditorSupport;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XmlDateEditor extends PropertyEditorSupport
{
    public XmlDateEditor() {
    }

    @Override
    public String getAsText()
    {
        if (getValue() == null)
            return null;
        // Any value that is not an XMLGregorianCalendar throws ClassCastException here.
        XMLGregorianCalendar value = (XMLGregorianCalendar) getValue();
        return value.toXMLFormat();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException
    {
        // Null or empty text sets a null value.
        if (text == null || text.length() == 0) 
            setValue(null);
        else {
            try {
                // A new DatatypeFactory is made on each call, and surrounding whitespace is
                // trimmed before parsing.
                setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()));
            } catch(Exception e) {
                // Any failure, including failure to create the factory, becomes an
                // IllegalArgumentException with the original exception as its cause.
                final IllegalArgumentException exception = new IllegalArgumentException("Cannot parse " + text + " as a date (yyyy-MM-DD) or timestamp (yyyy-MM-DDThh:mm:ss)");
                exception.initCause(e);
                throw exception;
            }
        }
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
    }

    @Override
    public Object getValue()
    {
        return super.getValue();
    }
}
