/*
 * Lets the user pick an image file as an ImageIcon value, or reset it to null. The icon's text
 * form is shown in a label beside the buttons.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconEditor extends PropertyEditorSupport {
	JPanel editorPanel = new JPanel();

	public IconEditor() {
		// No value has been set yet at this point, so the label starts as "n/a".
		final JLabel label = new JLabel(this.getValue() == null ? "n/a" : getValue().toString());
		final JButton button = new JButton("Select icon");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(false);
				// 0 is JFileChooser.APPROVE_OPTION; cancelling or an error leaves the value and
				// the label unchanged.
				if (0 == chooser.showOpenDialog(button)) {
					setValue(new ImageIcon(chooser.getSelectedFile().getAbsolutePath()));
					// An ImageIcon built from a file name uses that path as its description, which
					// toString returns, so the label shows the full path.
					label.setText(getValue().toString());
				}
			}
		});
		JButton reset = new JButton("Reset");
		reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label text is set by these two handlers, not by setValue.
				setValue(null);
				label.setText("n/a");
			}
		});
		this.editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		editorPanel.add(button);
		editorPanel.add(reset);
		editorPanel.add(new JLabel("Icon: "));
		editorPanel.add(label);
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public java.awt.Component getCustomEditor() {
		return editorPanel;
	}
}
