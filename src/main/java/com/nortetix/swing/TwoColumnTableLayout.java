/*
 * Lays out components as label and field rows. Each added component alternates between a
 * right-anchored label cell and a field cell that ends the row and takes the spare width. The
 * SPAN_BOTH_COLUMNS constraint instead puts one component across a whole row.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class TwoColumnTableLayout extends GridBagLayout {
	/**
	 * Compared with equals, so any constraint equal to Integer 1 selects the full-row span.
	 */
	public static final Object SPAN_BOTH_COLUMNS = 1;
	private GridBagConstraints labels;
	private GridBagConstraints fields;
	private GridBagConstraints twoColumnSpan;
	/**
	 * True while the next component will open a new row in the label column.
	 */
	private boolean isLabel = true;
 	
	public TwoColumnTableLayout(Insets fieldInsets) {
		labels = new GridBagConstraints();
		labels.anchor = GridBagConstraints.EAST;
		
		fields = new GridBagConstraints();
		fields.anchor = GridBagConstraints.WEST;
		fields.fill = GridBagConstraints.BOTH;
		// REMAINDER closes the row after each field, and weightx 1 gives this column all extra
		// horizontal space.
		fields.gridwidth = GridBagConstraints.REMAINDER;
		fields.weightx = 1;
		// With null insets, fields keep the default zero insets.
		if (fieldInsets != null) {
			fields.insets = fieldInsets; 
		}
		
		twoColumnSpan = new GridBagConstraints();
		twoColumnSpan.anchor = GridBagConstraints.WEST;
		twoColumnSpan.fill = GridBagConstraints.BOTH;
		twoColumnSpan.gridwidth = GridBagConstraints.REMAINDER;
		twoColumnSpan.weightx = 1;
	}

	public void addLayoutComponent(String name, Component comp) {
		super.addLayoutComponent(name,comp);
	}
	
	public void addLayoutComponent(Component comp, Object constraints) {
		// Every other constraint object, including null or a GridBagConstraints, is ignored, and
		// the alternation decides the cell.
		if (SPAN_BOTH_COLUMNS.equals(constraints)) {
			if (!isLabel) throw new IllegalArgumentException("Cannot span two columns unless we are on a label column");
			// A span ends the row through REMAINDER, so isLabel stays true. The shared constraint
			// objects can be reused because GridBagLayout stores a copy on each add.
			super.addLayoutComponent(comp, twoColumnSpan);
		}
		else if (isLabel) {
			super.addLayoutComponent(comp, labels);
			isLabel = !isLabel;
		} else {
			super.addLayoutComponent(comp, fields);			
			isLabel = !isLabel;
		}	
	}
}
