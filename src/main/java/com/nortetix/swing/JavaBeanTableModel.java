/*
 * Shows each element of a ListModel as a table row and each named bean property as a column,
 * reading and writing cells through the property getters and setters by reflection. Both
 * constructors set propertyNames first and then call init, which resolves each name once into a
 * header, a type, a getter and a setter. List changes are forwarded as table events through a
 * listener that is held strongly in dataListener and only weakly by the list. The list therefore
 * does not keep this model alive, and the wrapper removes itself on the first event after the
 * model is collected. readOnly blocks all editing.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;
import com.nortetix.shared.StringUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nullable;

public class JavaBeanTableModel<T> extends AbstractTableModel
{
    private String[] propertyNames;
    private Class<?>[] propertyTypes;
    private String[] columnHeaders;
    private Method[] getters;
    private Method[] setters;

    private ListModel<T> data;
    private int columnCount;
    private ListDataListener dataListener;

    boolean readOnly;


    /**
     * Throws IllegalArgumentException if any argument is null. Lookup failures in init surface as
     * IntrospectionException.
     */
    public JavaBeanTableModel(Class<T> beanClass, ListModel<T> data, String[] propertyNames) throws IntrospectionException
    {
        if (beanClass == null || propertyNames == null || data == null)
            throw new IllegalArgumentException("You cannot pass a null as a parameter.");

        this.propertyNames = propertyNames;
        init(beanClass, data);
    }

    /**
     * Uses every introspected property except class, and replaces a null list with an empty one.
     * IntrospectionException is rethrown unchecked.
     */
    public JavaBeanTableModel(Class<T> beanClass, @Nullable ListModel<T> data)
    {
        try
        {
            if (beanClass == null)
                throw new IllegalArgumentException("You cannot pass a null as a parameter.");

            if (data == null)
                data = new ListModelWrapper<T>(new ArrayList<T>(0));

            PropertyDescriptor[] properties = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
            // The array has one slot fewer than the descriptors because the loop below skips the
            // descriptor named class.
            String[] names = new String[properties.length - 1];
            int nameIndex = 0;

            for (PropertyDescriptor property : properties)
            {
                if (!"class".equals(property.getName()))
                {
                    names[nameIndex] = property.getDisplayName();
                    nameIndex++;
                }
            }

            this.propertyNames = names;

            init(beanClass, data);
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void init(Class<T> beanClass, ListModel<T> data) throws IntrospectionException
    {
        // Headers start as beautified property names. setColumnHeaders can replace them later with
        // an array of the same length.
        this.columnHeaders = new String[propertyNames.length];
        for (int i = 0; i < this.propertyNames.length; i++)
        {
            String propertyName = this.propertyNames[i];
            this.columnHeaders[i] = StringUtils.beautifyAttributeName(propertyName);
        }

        this.columnCount = propertyNames.length;

        this.getters = new Method[columnCount];
        this.setters = new Method[columnCount];

        this.propertyTypes = new Class<?>[columnCount];

        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
            String eachPropertyName = propertyNames[columnIndex];
            PropertyDescriptor descriptor = BeanUtils.getPropertyNamed(beanClass, eachPropertyName);

            this.propertyTypes[columnIndex] = descriptor.getPropertyType();
            // A read-only property leaves a null setter and a write-only one leaves a null getter.
            // getValueAt and isCellEditable check for these nulls.
            this.getters[columnIndex] = descriptor.getReadMethod();
            this.setters[columnIndex] = descriptor.getWriteMethod();
        }

        this.data = data;
        // The assignment inside the call keeps the only strong reference to the forwarding
        // listener in this model.
        data.addListDataListener(new WeakListDataListener<T>(dataListener = new ListDataListener()
        {

            @Override
            public void intervalAdded(ListDataEvent e)
            {
                // List indexes map one-to-one to row indexes, so the event's range becomes the
                // table's range.
                fireTableRowsInserted(e.getIndex0(), e.getIndex1());
            }

            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
            }

            @Override
            public void contentsChanged(ListDataEvent e)
            {
                // Any content change refreshes the whole table, not just the changed range.
                fireTableDataChanged();
            }

        }, data));
    }

    @Override
    public int getRowCount()
    {
        return this.data.getSize();
    }

    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    public T getValueForRow(int rowIndex)
    {
        return data.getElementAt(rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object whichObject = data.getElementAt(rowIndex);
        Method getter = getters[columnIndex];

        try
        {
            // A column without a getter shows an empty (null) cell.
            return getter == null ? null : getter.invoke(whichObject);
        }
        catch (Exception e)
        {
            // After a failure the getter is cleared, so later reads of this column return null
            // instead of throwing again.
            getters[columnIndex] = null;
            throw new RuntimeException("Unable to invoke " + getter + " on " + whichObject, e);
        }
    }

    @Override
    public String getColumnName(int column)
    {
        if (columnHeaders != null)
            return columnHeaders[column];

        return propertyNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        Class<?> type = propertyTypes[columnIndex];

        // JTable picks renderers and editors by column class, so primitive property types are
        // swapped for their wrapper classes. For example, int becomes Integer.
        if (type.isPrimitive())
        {
            if (type == Boolean.TYPE)
                type = Boolean.class;
            else if (type == Byte.TYPE)
                type = Byte.class;
            else if (type == Character.TYPE)
                type = Character.class;
            else if (type == Short.TYPE)
                type = Short.class;
            else if (type == Integer.TYPE)
                type = Integer.class;
            else if (type == Float.TYPE)
                type = Float.class;
            else if (type == Double.TYPE)
                type = Double.class;
            else if (type == Long.TYPE)
                type = Long.class;
        }

        return type;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (readOnly)
            return false;

        // A cell is editable only while the model is writable and the property has a setter.
        return setters[columnIndex] != null;
    }

    public void setColumnHeaders(String[] columnHeaders)
    {
        // The replacement headers must match the column count, because getColumnName indexes them
        // by column.
        if (columnHeaders.length != columnCount)
            throw new IllegalStateException("columnHeaders array has " + columnHeaders.length + " elements; expected " + columnCount);

        this.columnHeaders = columnHeaders;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // When the model is read-only, edits are dropped silently instead of raising an error.
        if (readOnly)
            return;

        Object whichObject = data.getElementAt(rowIndex);
        Method setter = setters[columnIndex];

        try
        {
            setter.invoke(whichObject, aValue);
        }
        catch (Exception e)
        {
            // Any reflection failure, including an exception thrown by the setter itself, is
            // rethrown with the setter, the row object and the value in the message.
            throw new RuntimeException("Unable to invoke " + setter + " on " + whichObject + " with value " + aValue , e);
        }
    }

    public ListModel<T> getData()
    {
        return data;
    }

    @Override
    public void removeTableModelListener(TableModelListener l)
    {
        super.removeTableModelListener(l);
    }

    /**
     * Forwards list events to a weakly referenced delegate. It keeps the list so it can unregister
     * itself once that delegate is gone.
     */
    private final static class WeakListDataListener<T> implements ListDataListener
    {
        final WeakReference<ListDataListener> ref;
        final ListModel<T> data;

        public WeakListDataListener(ListDataListener listDataListener, ListModel<T> data)
        {
            this.ref = new WeakReference<ListDataListener>(listDataListener);
            this.data = data;
        }

        @Override
        public void intervalAdded(ListDataEvent e)
        {
            ListDataListener l = getListenerOrNull();

            if (l != null)
                l.intervalAdded(e);
        }

        @Override
        public void intervalRemoved(ListDataEvent e)
        {
            ListDataListener l = getListenerOrNull();

            if (l != null)
                l.intervalRemoved(e);
        }

        @Override
        public void contentsChanged(ListDataEvent e)
        {
            ListDataListener l = getListenerOrNull();

            if (l != null)
                l.contentsChanged(e);
        }

        /**
         * Returns null once the delegate has been collected, and at that moment removes this
         * wrapper from the list so it receives no further events.
         */
        public ListDataListener getListenerOrNull()
        {
            ListDataListener listener = ref.get();

            if (listener == null)
                removeListener();

            return listener;
        }

        private void removeListener()
        {
            data.removeListDataListener(this);
        }
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
}
