/*
 * Holds a byte array that is shown as an image icon in a label and exchanged as Base64 text.
 * setValue stores the array, updates the label and notifies each listener in its own set.
 * setAsText decodes the text and goes through setValue.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ByteArrayEditor implements PropertyEditor {
	/**
	 * Being a HashSet, adding the same listener twice keeps one entry, and the order of
	 * notification is unspecified.
	 */
	private Set listeners = new HashSet(1);
	private JLabel label = new JLabel();
	private byte[] bytes;
	
	public ByteArrayEditor() {}
	
	public void setValue(Object value) {
		// A null value also fails this check, so the value cannot be cleared here.
		if (!(value instanceof byte[])) {
			throw new IllegalArgumentException("You can only use byte arrays with the ByteArrayEditor");
		}
		Object oldValue = this.bytes;
		this.bytes = (byte[])value;
		try {
			label.setIcon(new ImageIcon(bytes));
		} catch (Exception e) {
			label = new JLabel(bytes.toString());
		}
		// The property name is null, meaning unspecified; the old value is the previous array,
		// which is null on the first call.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, null, oldValue, bytes);
		firePropertyChangeEvent(evt);
	}

	public Object getValue() {
		return this.bytes;
	}

	public boolean isPaintable() {
		return false;
	}

	public void paintValue(Graphics gfx, Rectangle box) {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	public String getJavaInitializationString() {
		return null;
	}

	public String getAsText() {
		// Example: the bytes {1, 2, 3} give "AQID".
		return Base64.getEncoder().encodeToString(this.bytes);
	}

	public void setAsText(String text) throws IllegalArgumentException {
		// Malformed Base64 makes decode throw IllegalArgumentException before setValue runs, so
		// the value stays as it was.
		byte[] array = Base64.getDecoder().decode(text);
		setValue(array);
	}

	public String[] getTags() {
		return null;
	}

	public Component getCustomEditor() {
		return label;
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	protected void firePropertyChangeEvent(PropertyChangeEvent evt) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			PropertyChangeListener l = (PropertyChangeListener)it.next();
			l.propertyChange(evt);
		}
	}

}
