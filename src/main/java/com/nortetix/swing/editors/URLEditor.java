/*
 * Converts between URL values and their text form for a property editor and keeps the URL in its
 * own field.
 */
package com.nortetix.swing.editors;

import java.net.MalformedURLException;
import java.net.URL;

public class URLEditor extends GenericEditor
{
    private URL value;

    @Override
    public void setValue(Object value)
    {
        // A null argument clears the value, and a non-URL argument throws ClassCastException.
        this.value = (URL) value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getAsText() {
        if (value == null)
            return null;
        // Gives the full URL string, the same form that setAsText accepts back.
        return value.toExternalForm();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException
    {
        // Null or empty text clears the value instead of failing.
        if (text == null || text.length() == 0)
            value = null;
        else {
            try {
                value = new URL(text);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(text + " is not a valid URL");
            }
        }
    }
}
