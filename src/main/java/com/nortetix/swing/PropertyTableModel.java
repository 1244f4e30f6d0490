/*
 * Adapts a ListModel to a TableModel: rows are list elements, columns are the enabled
 * PropertyDescriptors of a PropertyDescriptorGroup, and cells go through each descriptor's read
 * and write methods. The model registers itself on its list and turns insert, delete and change
 * events into TableModelEvents for its own listener set. A Format stored on a descriptor under
 * "format" turns the value read into formatted output. Column lookups outside the enabled list
 * return neutral values instead of throwing.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PropertyTableModel implements TableModel, ListDataListener
{
    private ListModel objects;
    private PropertyDescriptorGroup properties;
    private static final Object[] noArgs = new Object[0];

    /**
     * Because the listeners are kept in a set, each one is registered at most once and their
     * notification order is undefined.
     */
    private Set tableListeners = new HashSet(1);

    /**
     * Recomputed from the set size on every add and remove.
     */
    private boolean hasListeners = false; // no need to do work for an event no one cares about, eh?


    /**
     * Holds an ordered list of properties plus a set of disabled ones. The enabled list is cached
     * and rebuilt lazily after any change sets it to null. Changing the group fires no
     * TableModelEvent by itself.
     */
    public static class PropertyDescriptorGroup
    {
        private BeanInfo beanInfo;
        private List properties;
        private List enabledProperties;
        private Set disabledProperties;

        public PropertyDescriptorGroup(BeanInfo beanInfo, boolean addAllProperties)
        {
            this.beanInfo = beanInfo;

            if (addAllProperties)
                setProperties(Arrays.asList(beanInfo.getPropertyDescriptors()));
            else
                setProperties(new ArrayList());
        }

        public List getProperties()
        {
            return properties;
        }

        public void setProperties(List input)
        {
            // Replacing the list also clears every disabled mark.
            this.properties = input;
            this.disabledProperties = new HashSet();
            this.enabledProperties = null;
        }

        public void addProperty(PropertyDescriptor prop)
        {
            properties.add(prop);
            enabledProperties = null;
        }

        public PropertyDescriptor addProperty(String propertyName, String userPresentableName, Format formatter) throws IntrospectionException
        {
            PropertyDescriptor prop = BeanUtils.getPropertyNamed(beanInfo, propertyName);

            if (userPresentableName != null)
                prop.setDisplayName(userPresentableName);

            // The formatter is stored under the "format" key, which getValueAt reads back.
            if (formatter != null)
                prop.setValue("format", formatter);

            addProperty(prop);

            return prop;
        }

        public void disableProperty(PropertyDescriptor whichProperty)
        {
            disabledProperties.add(whichProperty);
            enabledProperties = null;
        }

        public void enableProperty(PropertyDescriptor whichProperty)
        {
            disabledProperties.remove(whichProperty);
            enabledProperties = null;
        }

        public boolean isPropertyEnabled(PropertyDescriptor whichProperty)
        {
            return !disabledProperties.contains(whichProperty);
        }

        public List getEnabledProperties()
        {
            if (enabledProperties == null)
            {
                enabledProperties = new ArrayList(properties);
                // The descriptors removed are those equal to a disabled entry, and the original
                // order of the rest is kept.
                enabledProperties.removeAll(disabledProperties);
            }

            // The cached list itself is returned and stays in use until the next change
            // invalidates it.
            return enabledProperties;
        }

    }


    public PropertyTableModel(ListModel objects, PropertyDescriptorGroup properties)
    {
        this.objects = objects;
        this.properties = properties;
        // objects must be non-null here. This model stays registered on it until setListModel
        // moves the listener.
        objects.addListDataListener(this);
    }

    /**
     * Accepts null, which unregisters from the old list. It then fires a whole-table event even
     * when no listener is registered, which is then a no-op.
     */
    public void setListModel(ListModel model)
    {
        // Move the list listener from the old model to the new one
        if (this.objects != null)
            this.objects.removeListDataListener(this);
        if (model != null)
            model.addListDataListener(this);

        this.objects = model;
        // An event carrying only the source tells listeners that every row may have changed.
        TableModelEvent event = new TableModelEvent(this);
        fireContentsChanged(event);
    }

    public ListModel getListModel()
    {
        return objects;
    }

    public int getRowCount()
    {
        return objects.getSize();
    }

    public int getColumnCount()
    {
        return properties.getEnabledProperties().size();
    }

    public String getColumnName(int columnIndex)
    {
        try
        {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getDisplayName();
        }
        catch (IndexOutOfBoundsException e)
        {
            // A single space keeps an out-of-range header visible but blank.
            return " ";
        }
    }

    public Class getColumnClass(int columnIndex)
    {
        try
        {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getPropertyType();
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        try
        {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);
            return prop.getWriteMethod() != null;
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object listObject = objects.getElementAt(rowIndex);

        try
        {
            PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);

            try
            {
                Object result = prop.getReadMethod().invoke(listObject, noArgs);
                Format format = (Format) prop.getValue("format");
                // With a Format the cell holds a String, while getColumnClass still reports the
                // property's own type.
                return format == null ? result : format.format(result);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new RuntimeException(e);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        Object listObject = objects.getElementAt(rowIndex);
        // This lookup has no IndexOutOfBoundsException fallback, unlike the read-side accessors.
        PropertyDescriptor prop = (PropertyDescriptor) properties.getEnabledProperties().get(columnIndex);

        try
        {
            prop.getWriteMethod().invoke(listObject, aValue);

            if (hasListeners)
            {
                // The event covers the one edited cell: a single row and a single column.
                TableModelEvent event = new TableModelEvent(this, rowIndex, rowIndex, columnIndex);
                fireContentsChanged(event);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void addTableModelListener(TableModelListener l)
    {
        tableListeners.add(l);

        hasListeners = tableListeners.size() > 0;
    }

    public void removeTableModelListener(TableModelListener l)
    {
        tableListeners.remove(l);

        hasListeners = tableListeners.size() > 0;
    }

    public void intervalAdded(ListDataEvent e)
    {
        if (hasListeners)
        {
            // List indexes are used directly as row indexes, and every column of the inserted rows
            // is flagged.
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            Iterator it = tableListeners.iterator();

            while (it.hasNext())
            {
                TableModelListener listener = (TableModelListener) it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }

    public void intervalRemoved(ListDataEvent e)
    {
        if (hasListeners)
        {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
            Iterator it = tableListeners.iterator();

            while (it.hasNext())
            {
                TableModelListener listener = (TableModelListener) it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }

    public void contentsChanged(ListDataEvent e)
    {
        if (hasListeners)
        {
            // Only the changed range is reported, as an UPDATE across all columns.
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
            fireContentsChanged(tableEvent);
        }
    }

    /**
     * Notifies every registered listener without checking hasListeners; an empty set makes this a
     * no-op.
     */
    private void fireContentsChanged(TableModelEvent tableEvent)
    {
        Iterator it = tableListeners.iterator();

        while (it.hasNext())
        {
            TableModelListener listener = (TableModelListener) it.next();
            listener.tableChanged(tableEvent);
        }
    }
}
