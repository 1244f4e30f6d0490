/*
 * Presents several table models side by side as one. An array of TranslatedColumn entries maps
 * each visible column index to a delegate model and that model's own column index, and every cell,
 * name, class and edit call is forwarded through that mapping. A row index is passed unchanged to
 * whichever delegate owns the column.
 */
package com.nortetix.swing;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class CompoundTableModel extends AbstractTableModel
{
    private TranslatedColumn[] translatedColumns;
    private TableModel firstDelegate;

    public CompoundTableModel(TableModel delegate)
    {
        firstDelegate = delegate;
        // Sized from the column count at construction; no listener is registered on any delegate,
        // so later changes to a delegate's column count are not seen.
        translatedColumns = new TranslatedColumn[delegate.getColumnCount()];
        for (int n = 0; n < delegate.getColumnCount(); n++)
        {
            translatedColumns[n] = new TranslatedColumn(delegate, n);
        }
    }

    /**
     * Inserts all of model's columns starting at targetColumn and shifts the existing columns from
     * that index to the right. Example: columns A,B,C plus a two-column model X,Y at targetColumn
     * 1 give A,X,Y,B,C. targetColumn must lie between 0 and the current column count. No table
     * event is fired.
     */
    public void addModel(TableModel model, int targetColumn)
    {
        TranslatedColumn[] newColumns =
            new TranslatedColumn[translatedColumns.length
                                 + model.getColumnCount()];

        if (targetColumn > 0)
            System.arraycopy(translatedColumns, 0,
                             newColumns, 0, targetColumn);

        // When targetColumn equals the current length, this copies nothing and the new columns are
        // appended at the end.
        if (targetColumn <= translatedColumns.length)
            System.arraycopy(translatedColumns, targetColumn,
                             newColumns, targetColumn + model.getColumnCount(),
                             translatedColumns.length - targetColumn);

        for (int n = 0; n < model.getColumnCount(); n++)
        {
            newColumns[n + targetColumn] =
                new TranslatedColumn(model, n);
        }

        translatedColumns = newColumns;
    }

    private TranslatedColumn translateColumn(int columnIndex)
    {
        return translatedColumns[columnIndex];
    }

    public int getRowCount()
    {
        // Only the first delegate decides the row count; rows of the other delegates are addressed
        // by the same index.
        return firstDelegate.getRowCount();
    }

    public int getColumnCount()
    {
        return translatedColumns.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        TranslatedColumn translated = translateColumn(columnIndex);
        return translated.whichDelegate.getValueAt(rowIndex,
                                                   translated.delegateColumn);
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        TranslatedColumn translated = translateColumn(columnIndex);
        return translated.whichDelegate.getColumnName(translated.delegateColumn);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        TranslatedColumn translated = translateColumn(columnIndex);
        return translated.whichDelegate.getColumnClass(translated.delegateColumn);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        TranslatedColumn translated = translateColumn(columnIndex);
        return translated.whichDelegate.isCellEditable(rowIndex,
                                                       translated.delegateColumn);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        TranslatedColumn translated = translateColumn(columnIndex);
        translated.whichDelegate.setValueAt(aValue, rowIndex,
                                            translated.delegateColumn);
    }


    /**
     * Pairs a delegate model with a column index within that model.
     */
    private class TranslatedColumn
    {
        private TableModel whichDelegate;
        private int delegateColumn;

        private TranslatedColumn(TableModel whichDelegate, int delegateColumn)
        {
            this.whichDelegate = whichDelegate;
            this.delegateColumn = delegateColumn;
        }
    }
}
