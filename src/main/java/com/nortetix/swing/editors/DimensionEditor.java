/*
 * Edits a Dimension with width and height spinners. A spinner value change commits both spinners
 * and stores a new Dimension. setValue from outside pushes the sizes into the spinners.
 * ignoreUpdates keeps these two directions apart, so a value built from the spinners isn't written
 * back into them.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class DimensionEditor extends PropertyEditorSupport {
	private static final Logger log = Logger.getLogger(DimensionEditor.class.getName());
 	private JPanel editor = new JPanel();
 	private boolean ignoreUpdates = false;
	private JSpinner width = new JSpinner();
	private JSpinner height = new JSpinner();
	
	public DimensionEditor() {
		// commitEdit copies typed text into each spinner's model before both numbers are read. If
		// either commit fails, the stack trace is printed and the stored value stays as it was.
		PropertyChangeListener updater = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				ignoreUpdates = true;
				try {
					width.commitEdit();
					height.commitEdit();
					// Example: spinners showing 640 and 480 store Dimension(640, 480).
					setValue(new Dimension(((Number)width.getValue()).intValue(), ((Number)height.getValue()).intValue()));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ignoreUpdates = false;
				}
			}
		};
		width.addPropertyChangeListener("value", updater);
		height.addPropertyChangeListener("value", updater);
		
		// Any failure while building the panel is logged and rethrown, so construction fails.
		try {
			editor.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			Integer maxSizeValue = new Integer(9999);
			Object oldValue = width.getValue();
			width.setValue(maxSizeValue);	// temporarily show a wide value so both spinners are sized to fit it
			width.setPreferredSize(width.getMinimumSize());
			// Both spinners take the minimum size measured with 9999 showing, so they match in
			// width before the width spinner's original value is restored.
			height.setPreferredSize(width.getMinimumSize());
			width.setValue(oldValue);
			editor.add(new JLabel("Width: "));
			editor.add(width);
			editor.add(new JLabel("Height: "));
			editor.add(height);
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Could not instantiate DimensionEditor", e);
			throw(e);
		}
	}
	
	public void setValue(Object newValue) {
		super.setValue(newValue);
		// A null value is stored, but the spinners keep showing their previous numbers.
		if (!ignoreUpdates && newValue != null) {
			width.setValue(new Integer((int)((Dimension)newValue).getWidth()));
			height.setValue(new Integer((int)((Dimension)newValue).getHeight()));		
		}
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public Component getCustomEditor() {
		return editor;
	}
}
