/*
 * Edits a Font. "Select Font" opens a FontPicker seeded with the current font and stores a
 * non-null choice, and Clear stores null. setValue refreshes a one-line summary and shows Clear
 * only while a font is set. The panel holds the summary and both buttons.
 */
package com.nortetix.swing.editors;

import com.nortetix.swing.FontPicker;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class FontEditor extends PropertyEditorSupport {
	JPanel editorPanel = new JPanel();
	private JLabel fontName;
	private JLabel fontFamily;
	private JLabel fontSize;
	private JLabel fontSummary;
	private JButton clearButton = new JButton("Clear");

	public FontEditor() {
		this.fontName = new JLabel("Font Name: ");
		this.fontFamily = new JLabel("Font Family: ");
		this.fontSize = new JLabel("Font Size: ");
		this.fontSummary = new JLabel("");
		JButton button = new JButton("Select Font");
		
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FontPicker fontPicker = new FontPicker();
				fontPicker.setStartingFont((Font)getValue());
				// A null result from the picker leaves the value unchanged.
				Font font = fontPicker.showDialog(null);
				if (font != null) {
					setValue(font);
				}
			}
		});
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(null);
			}
		});
		// Runs before the panel is assembled, so the summary starts empty and Clear starts hidden.
		setValue(null);
		
		editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,0));
		buttonPanel.add(button);
		buttonPanel.add(clearButton);
		editorPanel.add(fontSummary);
		editorPanel.add(buttonPanel);
	}

	public void setValue(@Nullable Object value) {
		super.setValue(value);
		Font font = (Font)value;
		this.fontName.setText("Font Name: " + (font == null ? "" : font.getFontName()));
		this.fontFamily.setText("Font Family: " + (font == null ? "" : font.getFamily()));
		this.fontSize.setText("Font Size: " + (font == null ? "" : font.getSize()));
		// Example: new Font("Serif", Font.PLAIN, 12) gives "Serif 12pt".
		fontSummary.setText(font == null ? "" : (font.getName() + " " + font.getSize() + "pt"));
		clearButton.setVisible(value != null);
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	public java.awt.Component getCustomEditor() {
		return editorPanel;
	}
}
