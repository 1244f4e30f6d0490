/*
 * Edits a nullable Color through a small swatch button and an optional Clear button. Clicking the
 * swatch opens a modal color chooser, and its OK action stores the picked color; Clear stores
 * null. setValue keeps the button's background and tooltip in step. Each change is then fired both
 * through the inherited listener list and through a separate PropertyChangeSupport, with every
 * added listener registered in both. Wrapper packages a default editor as a
 * PropertyEditorComponent.
 */
package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorSupport;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorEditor extends PropertyEditorSupport {
	private JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
	protected JButton colorButton;
	/**
	 * Holds the same listeners as the inherited list; firePropertyChange uses it to send a "value"
	 * event.
	 */
	transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private JButton clearButton;

	public ColorEditor() {
		this(false);
	}

	/**
	 * nullable only decides whether Clear is visible, and isNullable reads that visibility back.
	 */
	public ColorEditor(boolean nullable) {
		this.colorButton = new JButton("") {
			public void paintComponent(Graphics g) {
				// Fill the button with the current color (or a light gray when none) before the normal painting
				if (getValue() != null) {
					g.setColor(getValue());
				} else {
					// With no color, the swatch is painted light gray.
					g.setColor(new Color(238, 238, 238));
				}
				g.fillRect(0, 0, this.getSize().width, this.getSize().height);

				super.paintComponent(g);
			}
		};

		colorButton.setOpaque(true);
		colorButton.setBackground(getValue());
		// Content filling is off so the look and feel doesn't paint over the fill done in
		// paintComponent; the 16x16 size makes the button a swatch.
		colorButton.setContentAreaFilled(false);
		colorButton.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		colorButton.setPreferredSize(new Dimension(16,16));

		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This label replaces the chooser's preview area, and the change listener below
				// keeps its background on the current selection.
				JLabel previewLabel = new JLabel("----------------", JLabel.CENTER);
				previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
				previewLabel.setSize(previewLabel.getPreferredSize());
				previewLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
				previewLabel.setOpaque(true);
				// With no current value, both the preview and the chooser start at black.
				if (getValue() != null) {
					previewLabel.setBackground(getValue());
				} else {
					previewLabel.setBackground(Color.BLACK);
				}
				JColorChooser colorChooser;
				if (getValue() != null) {
					colorChooser = new JColorChooser(getValue());
				} else {
					colorChooser = new JColorChooser(Color.BLACK);
				}

				colorChooser.setPreviewPanel(previewLabel);
				ColorSelectionModel model = colorChooser.getSelectionModel();
				model.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent evt) {
						ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
						previewLabel.setBackground(model.getSelectedColor());
					}
				});
				// Runs only when OK is pressed; the cancel listener is null, so Cancel leaves the
				// value unchanged.
				ActionListener okActionListener = new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (colorChooser.getColor() != null) {
							setValue(colorChooser.getColor());
						}
					}
				};
				// Being modal, setVisible blocks until the dialog closes.
				JDialog dialog = JColorChooser.createDialog(null, "Change Color", true, colorChooser, okActionListener, null);
				dialog.setVisible(true);
			}
		});

		colorPanel.add(colorButton);
		this.clearButton = new JButton(new AbstractAction("Clear") {
			public void actionPerformed(ActionEvent e) {
				// The null literal resolves to the more specific setValue(Color) overload, so the
				// swatch and tooltip refresh too.
				setValue(null);
			}
		});
		
		clearButton.setVisible(nullable);
		colorPanel.add(clearButton);
	}
	
	public void setNullable(boolean nullable) {
		clearButton.setVisible(nullable);
	}
	
	public boolean isNullable() {
		return clearButton.isVisible();
	}

	/**
	 * This overloads setValue(Object) rather than replacing it: only arguments statically typed
	 * Color, or a null literal, reach it, and a call with an Object-typed argument goes to the
	 * inherited method.
	 */
	public void setValue(Color value) {
		super.setValue(value);
		colorButton.setBackground(value);
		// Example: new Color(255, 128, 0) gives "rgb(255, 128, 0)", and null gives "null".
		colorButton.setToolTipText(colorDescription(value));
		firePropertyChange();
	}

	public boolean supportsCustomEditor() {
		return true;
	}

	/**
	 * Narrows the inherited result with a cast, which throws ClassCastException if a non-Color was
	 * stored through setValue(Object).
	 */
	public Color getValue() {
		return (Color)super.getValue();
	}

	public java.awt.Component getCustomEditor() {
		return this.colorPanel;
	}

	private String colorDescription(Color c) {
		if (c == null) {
			return "null";
		} else {
			return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
		}
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		pcs.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		pcs.removePropertyChangeListener(listener);
	}

	public void firePropertyChange() {
		super.firePropertyChange();
		// Sent after the inherited notification, with a null old value and the current color as
		// the new one.
		pcs.firePropertyChange("value", null, getValue());
	}

	public final static class Wrapper extends PropertyEditorComponent {
		public Wrapper() {
			// Uses the no-argument constructor, so the Clear button is hidden.
			super(new ColorEditor());
		}
	}
}
