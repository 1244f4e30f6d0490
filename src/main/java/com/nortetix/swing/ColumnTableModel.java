/*
 * Builds a Swing table model from an ordered list of ColumnTableColumn objects: the subclass gives
 * the row count, and each column index maps to a column object that supplies its name, class,
 * editability and cell values. install sets this model on a JTable and replaces the table's
 * columns with ones made by each column object, so widths, renderers and editors come from those
 * objects.
 */
package com.nortetix.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class ColumnTableModel extends AbstractTableModel
{
    /**
     * List order is model column order; addColumn appends and fires no table event, so a column
     * added after install reaches the JTable only when install runs again.
     */
    private final List<ColumnTableColumn<?>> columns =
        new ArrayList<ColumnTableColumn<?>>();

    protected ColumnTableModel()
    {
        this(new ColumnTableColumn[0]);
    }

    @SuppressWarnings({"unchecked"})
    protected ColumnTableModel(ColumnTableColumn<? extends Object>... columns)
    {
        for (ColumnTableColumn eachColumn : columns)
            addColumn(eachColumn);
    }

    public void addColumn(ColumnTableColumn<?> column)
    {
        columns.add(column);
    }

    public abstract int getRowCount();

    public int getColumnCount()
    {
        return columns.size();
    }

    @SuppressWarnings({"unchecked"})
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        ColumnTableColumn column = columns.get(columnIndex);
        return column.getValue(this, rowIndex, columnIndex);
    }

    @Override
    public String getColumnName(int column)
    {
        return columns.get(column).getLabel();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return columns.get(columnIndex).getValueClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        ColumnTableColumn column = columns.get(columnIndex);
        return column.isEditable(rowIndex, columnIndex);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        ColumnTableColumn column = columns.get(columnIndex);
        column.setValue(this, aValue, rowIndex, columnIndex);
        // Notifies listeners that every cell in the edited row may have changed, not just the one
        // written.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public void install(JTable target)
    {
        // Setting the model can make the JTable create default columns; the loop below removes
        // every column so only those built from the column objects remain.
        target.setModel(this);

        TableModel m = target.getModel();
        if (m != null)
        {
            TableColumnModel cm = target.getColumnModel();
            while (cm.getColumnCount() > 0)
                cm.removeColumn(cm.getColumn(0));
        }

        int i = 0;
        for (ColumnTableColumn<?> eachColumn : columns)
        {
            // Each TableColumn gets its list position as its model index, which matches the column
            // numbering used by getValueAt.
            target.addColumn(eachColumn.createTableColumn(i++));
        }
    }
}
