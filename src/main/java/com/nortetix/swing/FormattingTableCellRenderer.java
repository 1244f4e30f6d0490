/*
 * Table cell renderer that shows each value through a java.text.Format and, when a second Format
 * is given, sets the tooltip from it; a null value then clears the tooltip, and without a tooltip
 * format the tooltip is left untouched.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.text.Format;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.Nullable;

public class FormattingTableCellRenderer extends DefaultTableCellRenderer {
	final Format format;

	final @Nullable Format tooltipFormat;

	public FormattingTableCellRenderer(Format format) {
		this(format, null);
	}

	public FormattingTableCellRenderer(Format format, @Nullable Format tooltipFormat) {
		this.format = format;
		this.tooltipFormat = tooltipFormat;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object formatted = format.format(value);
		if (tooltipFormat != null) {
			setToolTipText(value == null ? null : tooltipFormat.format(value));
		}
		return super.getTableCellRendererComponent(table, formatted, isSelected, hasFocus, row, column);
	}
}
