/*
 * Supplies the parts of a PropertyEditor that text-only editors share: fixed answers saying there
 * is no painting, tag list, initialization string or custom component, plus a listener set that
 * subclasses notify through firePropertyChangeEvent. Adding or removing a listener and taking the
 * snapshot before a notification all lock the editor, but the listeners themselves are called
 * outside that lock.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for text-only property editors: keeps the listeners and answers the rest of {@link PropertyEditor}
 * (not paintable, no tags, no custom editor). Subclasses supply the value and its text form.
 */
public abstract class GenericEditor implements PropertyEditor {
	/**
	 * Keeps insertion order, so listeners hear events in the order they registered, and adding the
	 * same listener twice keeps one entry.
	 */
	private final Set<PropertyChangeListener> listeners = new LinkedHashSet<>(1);

	public abstract void setValue(Object value);

	public abstract Object getValue();

	public abstract String getAsText();

	public abstract void setAsText(String text) throws IllegalArgumentException;

	public boolean isPaintable() {
		return false;
	}

	public void paintValue(Graphics gfx, Rectangle box) {
		throw new UnsupportedOperationException("This editor is not paintable");
	}

	public String getJavaInitializationString() {
		return null;
	}

	public String[] getTags() {
		return null;
	}

	public Component getCustomEditor() {
		return null;
	}

	public boolean supportsCustomEditor() {
		return false;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	protected void firePropertyChangeEvent(PropertyChangeEvent evt) {
		// The listeners are copied under the lock and called outside it, so a listener can add or
		// remove listeners during an event without breaking the loop, and no listener code runs
		// while the lock is held.
		PropertyChangeListener[] copy;
		synchronized (this) {
			copy = listeners.toArray(new PropertyChangeListener[0]);
		}
		for (PropertyChangeListener l : copy) {
			l.propertyChange(evt);
		}
	}
}
