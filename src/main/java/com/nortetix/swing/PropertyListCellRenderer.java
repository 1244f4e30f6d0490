/*
 * Renders each list element as the string form of one named bean property instead of the element's
 * own toString. The descriptor found for a class is cached in lastClass and lastDescriptor, so
 * consecutive elements of the same class skip introspection. Any lookup or invocation failure is
 * logged, and the element itself is shown.
 */
package com.nortetix.swing;

import java.awt.Component;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class PropertyListCellRenderer extends DefaultListCellRenderer
{
    private static final Logger log = Logger.getLogger(PropertyListCellRenderer.class.getName());

    private String propertyName;
    private Class lastClass = null;
    private PropertyDescriptor lastDescriptor = null;
    private Object[] noArgs = new Object[0];

    public PropertyListCellRenderer(String propertyName)
    {
        this.propertyName = propertyName;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Object o = getReplacementValue(value);
        String newValue;

        if (o == null)
            newValue = null;
        else
            newValue = o.toString();

        return super.getListCellRendererComponent(list, newValue, index, isSelected, cellHasFocus);
    }

    private Object getReplacementValue(Object oldValue)
    {
        // A null element is shown as an empty string rather than reaching the property lookup.
        if (oldValue == null)
            return "";

        try
        {
            // Introspection reruns only when the element's class differs from the last one seen.
            if (oldValue.getClass() != lastClass)
            {
                PropertyDescriptor[] descriptors = Introspector.getBeanInfo(oldValue.getClass()).getPropertyDescriptors();

                for (PropertyDescriptor descriptor : descriptors)
                {
                    if (propertyName.equals(descriptor.getName()))
                    {
                        lastDescriptor = descriptor;
                        lastClass = oldValue.getClass();
                        break;
                    }
                }

                // This exception is caught below, so the row falls back to the element itself.
                if (lastDescriptor == null)
                    throw new IllegalArgumentException("Could not find a property descriptor named \"" + propertyName + "\" for Class: " + oldValue.getClass());
            }

            // The shared empty noArgs array is passed because the getter takes no parameters.
            return lastDescriptor.getReadMethod().invoke(oldValue, noArgs);
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Could not get replacementValue for " + oldValue, e);
        }

        // Reached only after a logged failure; the renderer then shows the element's own toString.
        return oldValue;
    }
}
