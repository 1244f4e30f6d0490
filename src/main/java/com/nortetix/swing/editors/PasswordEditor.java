/*
 * Edits a String through a JPasswordField. Each edit of the field's document copies its characters
 * into the value. setValue from outside rewrites the field unless the change came from the field
 * itself.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.JPasswordField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class PasswordEditor extends PropertyEditorSupport {
	private static final Logger log = Logger.getLogger(StringEditor.class.getName());
	protected JPasswordField textField = new JPasswordField(16);
	private boolean ignoreUpdates = false;

	public PasswordEditor() {
		textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent e) {
				processChanges();
			}
		});
	}

	private void processChanges() {
		// The flag stops setValue from calling setText while the document is still notifying its
		// listeners. Swing throws IllegalStateException if a document is changed from inside its
		// own notification.
		ignoreUpdates = true;
		try {
			setValue(new String(textField.getPassword()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			ignoreUpdates = false;
		}
	}

	public void setValue(Object newValue) {
		super.setValue(newValue);
		if (!ignoreUpdates) {
			// Null clears the field; any other value is shown as getAsText, its toString.
			textField.setText(newValue == null ? null : getAsText());
		}
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public java.awt.Component getCustomEditor() {
		return textField;
	}
}
