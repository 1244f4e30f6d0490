/*
 * Gives a JList a drag gesture that draws a moving outline on its frame's glass pane in place of
 * Swing's built-in drag. apply waits, if needed, until the list is displayable so a frame exists,
 * then _apply installs a DraggableGlassPanel and a mouse listener. A press starts global mouse
 * tracking and, when the handler is a SmoothDragTransferHandler, captures a Transferable. A
 * release hides the outline and passes that Transferable and the drop point to the handler's
 * importData.
 */
package com.nortetix.swing;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

public class DraggableJListFactory
{
    public static void apply(final JList<?> list)
    {
        // Built-in drag is turned off so it doesn't compete with the press and release handling
        // added here.
        list.setDragEnabled(false);
        if (list.isDisplayable())
        {
            _apply(list);
        }
        else
        {
            list.addHierarchyListener(new HierarchyListener()
            {
                public void hierarchyChanged(HierarchyEvent e)
                {
                    // Fires on any change in displayability, including becoming undisplayable;
                    // _apply checks again. The listener stays registered, so _apply runs again on
                    // each later change.
                    if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0)
                        _apply(list);
                }
            });
        }
    }

    private static void _apply(final JList<?> list)
    {
        if (list.isDisplayable())
        {
            // The cast requires the list's top-level ancestor to be a JFrame.
            final JFrame frame = (JFrame)JOptionPane.getFrameForComponent(list);
            final DraggableGlassPanel glassPane =
                new DraggableGlassPanel(frame);
            frame.setGlassPane(glassPane);

            list.addMouseListener(new MouseAdapter()
            {
                // Set on each press when the handler is a SmoothDragTransferHandler, and read by
                // the matching release.
                Transferable t;

                public void mousePressed(MouseEvent e)
                {
                    // Registering the pane with the toolkit lets it follow the pointer outside the
                    // list, whose own listener only sees events on the list.
                    AWTEventListener al = (AWTEventListener)frame.getGlassPane();
                    Toolkit.getDefaultToolkit().
                        addAWTEventListener(al, AWTEvent.MOUSE_EVENT_MASK
                                                | AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    DraggableGlassPanel draggablePanel =
                        (DraggableGlassPanel)frame.getGlassPane();
                    // The press location fixes the grab offset, and the outline width matches the
                    // list's current width.
                    draggablePanel.setInitialMouseEvent(e);
                    draggablePanel.setVisible(true);
                    draggablePanel.setRectWidth(list.getWidth());

                    TransferHandler handler = list.getTransferHandler();
                    if (handler instanceof SmoothDragTransferHandler)
                    {
                        t =
                            ((SmoothDragTransferHandler)handler).publicCreateTransferable(
                                list);
                    }
                }

                public void mouseReleased(MouseEvent e)
                {
                    DraggableGlassPanel draggablePanel =
                        (DraggableGlassPanel)frame.getGlassPane();
                    draggablePanel.setVisible(false);

                    TransferHandler handler = list.getTransferHandler();
                    if (handler instanceof SmoothDragTransferHandler)
                    {
                        ((SmoothDragTransferHandler)handler).importData(
                            t, e.getPoint());
                    }
                }
            });
        }
    }
}
