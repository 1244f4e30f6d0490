package com.nortetix.swing;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler for lists made draggable by {@link DraggableJListFactory}: the factory takes the transferable
 * when the mouse is pressed and hands it back, with the point where the mouse was released, to
 * {@link #importData(Transferable, Point)}.
 */
public abstract class SmoothDragTransferHandler extends TransferHandler
{
    /** Makes the protected {@link #createTransferable(JComponent)} callable from the factory. */
    public Transferable publicCreateTransferable(JComponent c)
    {
        return createTransferable(c);
    }

    /**
     * Drops the transferable at the given point.
     *
     * @param dropPoint where the mouse was released, in the list's coordinates
     * @return whether the data was imported
     */
    public abstract boolean importData(Transferable t, Point dropPoint);
}
