/*
 * Wraps a supplied JComboBox as a property editor. Picking an item passes it to setValue, and
 * setValue selects that item in the combo. getValue reads the combo's current selection rather
 * than the stored value.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A property editor backed by a JComboBox.
 */
public class ComboBoxEditor extends PropertyEditorSupport {
	private final JPanel panel;
	private final JComboBox comboBox;

	public ComboBoxEditor(JComboBox comboBox) {
		this.panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.comboBox = comboBox;
		panel.add(comboBox);

		comboBox.addActionListener(new ActionListener() {
			// setValue calls setSelectedItem, which fires another action event into this listener.
			// The flag blocks that nested event, and resetting it through invokeLater keeps it set
			// until the current event dispatch has finished.
			public boolean ignoreEvents;
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!ignoreEvents) {
					ignoreEvents = true;
					try {
						setValue(comboBox.getSelectedItem());
					} finally {
						
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ignoreEvents = false;
							}
						});
					}
				}
			}
		});
	}

	public void setValue(Object newValue) {
		super.setValue(newValue);
		comboBox.setSelectedItem(newValue);
	}

	public Object getValue() {
		// The combo's selection is what callers read, not the value held by the superclass.
		return comboBox.getSelectedItem();
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public Component getCustomEditor() {
		return comboBox;
	}
}
