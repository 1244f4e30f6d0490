/*
 * A table column whose cells show one named bean property of the elements of a list, with the row
 * index selecting the element. The list is fetched through a Callable on every read and write, so
 * a caller can supply a list that is replaced over time. The constructors that take a plain List
 * wrap it in Wrapped, which always returns that same list. Values are read and written through
 * BeanUtils by property name.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ColumnTablePropertyColumn<E> extends ColumnTableColumn<E>
{
    private final String propertyName;
    /**
     * Set after the first failed read; from then on getValue returns null for every cell, so a
     * failing property raises one exception rather than one per cell read.
     */
    private boolean readsAreBroken;
    private final Callable<List> listCallable;

    public ColumnTablePropertyColumn(String label, Class<E> valueClass,
                                     boolean editable,
                                     @NotNull List list,
                                     String propertyName)
    {
        this(label, valueClass, editable, new Wrapped<List>(list),
             propertyName);
    }

    public ColumnTablePropertyColumn(String label, Class<E> valueClass,
                                     boolean editable,
                                     @NotNull List list,
                                     String propertyName,
                                     int width,
                                     TableCellRenderer cellRenderer,
                                     TableCellEditor cellEditor)
    {
        super(label, valueClass, editable, width, cellRenderer, cellEditor);
        listCallable = new Wrapped<List>(list);
        this.propertyName = propertyName;
    }

    /**
     * The Callable is invoked on every read and write; width, renderer and editor take the
     * ColumnTableColumn defaults.
     */
    public ColumnTablePropertyColumn(String label, Class<E> cls,
                                     boolean editable,
                                     Callable<List> listCallable,
                                     String propertyName)
    {
        super(label, cls, editable);
        this.listCallable = listCallable;
        this.propertyName = propertyName;
    }

    @Override
    public E getValue(ColumnTableModel tableModel,
                      int rowIndex, int columnIndex)
    {
        if (readsAreBroken)
            return null;
        try
        {
            // The cast to E is unchecked, so a value of the wrong type fails only where the caller
            // uses it. A row index past the end of the list, or a failing Callable, also lands in
            // the catch and sets readsAreBroken.
            return (E)BeanUtils.readValue(getList().get(rowIndex),
                                          propertyName);
        }
        catch (Exception e)
        {
            readsAreBroken = true;
            throw new RuntimeException(e);
        }
    }

    private List<?> getList()
    {
        try
        {
            // Any exception from the Callable is rethrown unchecked; getValue then marks reads
            // broken, while setValue lets it propagate.
            return listCallable.call();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setValue(ColumnTableModel tableModel, E value,
                         int rowIndex, int columnIndex)
    {
        // Writes ignore readsAreBroken, so an edit is still attempted after reads have failed.
        try
        {
            BeanUtils.writeValue(getList().get(rowIndex),
                                 propertyName, value);
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Fixed-value Callable that adapts a plain List to the Callable-based constructors.
     */
    private static final class Wrapped<E> implements Callable<E>
    {
        private final E obj;

        public Wrapped(E obj)
        {
            this.obj = obj;
        }

        public E call() throws Exception
        {
            return obj;
        }
    }
}
