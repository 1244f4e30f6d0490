/*
 * Edits a Boolean through a checkbox whose item events write the selection back into the editor's
 * value.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JCheckBox;

public class BooleanEditor extends PropertyEditorSupport {
	private JCheckBox checkBox = new JCheckBox();
	
	public BooleanEditor() {
		checkBox.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// setSelected in setValue fires this again with the same value, and the second
				// setSelected changes nothing, so the loop stops.
				setValue(checkBox.getModel().isSelected());
			}
		});
	}
	
	public void setValue(Object newValue) {
		super.setValue(newValue);
		// A null value shows as unchecked.
		checkBox.setSelected(newValue != null && ((Boolean)newValue).booleanValue());
	}

	public void setAsText(String s) throws IllegalArgumentException {
		// Boolean.valueOf ignores case, so "TRUE" gives true and any other text gives false.
		super.setValue(Boolean.valueOf(s));
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public Component getCustomEditor() {
		return checkBox;
	}
}
