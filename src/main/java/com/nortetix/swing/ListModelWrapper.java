package com.nortetix.swing;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A {@link javax.swing.ListModel} that shows the elements of a List.
 */
public class ListModelWrapper<T> extends AbstractListModel<T>
{
    private final List<T> list;

    public ListModelWrapper(List<T> list)
    {
        this.list = list;
    }

    public int getSize()
    {
        return list.size();
    }

    public T getElementAt(int index)
    {
        return list.get(index);
    }
}
