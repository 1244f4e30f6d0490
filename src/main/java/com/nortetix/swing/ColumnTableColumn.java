/*
 * Describes one column of a ColumnTableModel: header label, value class, editability, width, and
 * an optional renderer and editor. Subclasses supply how a row's value is read and, for editable
 * columns, how it is written. ColumnTableModel sends its per-column queries here, and
 * createTableColumn builds the Swing TableColumn used when the model is installed on a JTable.
 */
package com.nortetix.swing;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.Nullable;

public abstract class ColumnTableColumn<E>
{
    /**
     * Width used by the three-argument constructor.
     */
    public static final int DEFAULT_COLUMN_WIDTH = 75;

    private final String label;
    private final Class<E> valueClass;
    private final boolean editable;
    private final int width;
    private final TableCellRenderer tableCellRenderer;
    private final TableCellEditor tableCellEditor;

    public ColumnTableColumn(String label, Class<E> cls, boolean editable)
    {
        this(label, cls, editable, DEFAULT_COLUMN_WIDTH, null, null);
    }

    protected ColumnTableColumn(String label, Class<E> valueClass,
                                boolean editable, int width,
                                @Nullable TableCellRenderer tableCellRenderer,
                                @Nullable TableCellEditor tableCellEditor)
    {
        this.label = label;
        this.valueClass = valueClass;
        this.editable = editable;
        this.width = width;
        this.tableCellRenderer = tableCellRenderer;
        this.tableCellEditor = tableCellEditor;
    }

    public abstract E getValue(ColumnTableModel tableModel,
                               int rowIndex,
                               int columnIndex);

    /**
     * For a column that reports itself editable, the default rejects the write, so editable
     * subclasses must override this; for a read-only column it does nothing.
     */
    @SuppressWarnings({"UnusedParameters"})
    public void setValue(ColumnTableModel tableModel,
                         E value,
                         int rowIndex,
                         int columnIndex)
    {
        if (isEditable(rowIndex, columnIndex))
            throw new UnsupportedOperationException();
    }

    public String getLabel()
    {
        return label;
    }

    public Class<E> getValueClass()
    {
        return valueClass;
    }

    /**
     * Ignores the cell position and returns the constructor flag. Subclasses may override it for
     * per-cell rules, and both isCellEditable and setValue consult it.
     */
    @SuppressWarnings({"UnusedParameters"})
    public boolean isEditable(int rowIndex, int columnIndex)
    {
        return editable;
    }

    /**
     * modelIndex is the column's position in the model. Renderer and editor may be null, in which
     * case JTable uses its class-based defaults.
     */
    public TableColumn createTableColumn(int modelIndex)
    {
        return new TableColumn(modelIndex, width,
                               tableCellRenderer, tableCellEditor);
    }
}
