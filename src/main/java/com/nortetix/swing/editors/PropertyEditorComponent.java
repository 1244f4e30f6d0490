/*
 * Puts a bean property editor's own editing widget inside this component and passes the editor's
 * changes on to listeners; the value itself lives only in the editor.
 */
package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

import javax.swing.JComponent;

/**
 * Shows a PropertyEditor's custom editor as a component and refires the editor's changes as "value" property changes.
 */
public class PropertyEditorComponent extends JComponent implements PropertyChangeListener {
	private final PropertyEditor editor;

	public PropertyEditorComponent(PropertyEditor editor) {
		this.editor = editor;

		setLayout(new BorderLayout());
		add(editor.getCustomEditor(), BorderLayout.CENTER);
		editor.addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The new value is read from the editor when the event arrives, not taken from the event.
		firePropertyChange("value", evt.getOldValue(), getValue());
	}


	public Object getValue() {
		return editor.getValue();
	}

	public void setValue(Object value) {
		// Listeners see a "value" change only if the editor fires one.
		editor.setValue(value);
	}
}
