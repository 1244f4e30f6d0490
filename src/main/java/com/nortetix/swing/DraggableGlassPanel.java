/*
 * Draws a semi-transparent gray outline on a frame's glass pane that follows the mouse during a
 * drag. Once registered as a toolkit AWT event listener, it receives every mouse event, keeps only
 * those from components inside its frame, converts their position to glass-pane coordinates and
 * repaints. setInitialMouseEvent records the horizontal grab offset so the outline keeps its
 * position relative to the pointer.
 */
package com.nortetix.swing;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DraggableGlassPanel extends JPanel implements AWTEventListener
{
    private final JFrame frame;
    private Point point = new Point();
    private int rectWidth;
    /**
     * x of the press in the source component's own coordinates. Example: a press at x=30 and the
     * pointer at x=200 on the glass pane put the outline's left edge at 170.
     */
    private int initialMousePosition;


    public DraggableGlassPanel(JFrame frame)
    {
        // Null layout and non-opaque, so only the outline is painted over the frame's content.
        super(null);
        this.frame = frame;
        setOpaque(false);
    }


    public void setRectWidth(int rectWidth)
    {
        this.rectWidth = rectWidth;
    }

    public void setInitialMouseEvent(MouseEvent e)
    {
        setPoint(e);
        initialMousePosition = e.getPoint().x;
    }

    protected void paintComponent(Graphics g)
    {
        if (point != null)
        {
            // rectangle to be dragged around
            int h = 14;
            Graphics2D g2 = (Graphics2D)g;
            g2.setColor(Color.GRAY.darker().darker());
            g2.setStroke(new BasicStroke(3));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                       0.7f));
            // Centred vertically on the pointer: with h of 14, the top edge is 7 pixels above it.
            g2.drawRect(point.x - initialMousePosition, point.y - h / 2,
                        rectWidth, h);

            g2.dispose();
        }
    }

    public void eventDispatched(AWTEvent event)
    {
        if (event instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent)event;
            // The toolkit delivers events from every window, so events from components outside
            // this frame are ignored.
            if (!SwingUtilities.isDescendingFrom(me.getComponent(), frame))
                return;
            setPoint(me);
            repaint();
        }
    }

    private MouseEvent setPoint(MouseEvent me)
    {
        // Leaving the frame itself hides the outline; the next event inside the frame sets point
        // again.
        if (me.getID() == MouseEvent.MOUSE_EXITED
            && me.getComponent() == this.frame)
        {
            point = null; // no point is drawn
            return me;
        }
        MouseEvent converted =
            SwingUtilities.convertMouseEvent(me.getComponent(), me,
                                             this.frame.getGlassPane());
        point = converted.getPoint();
        return converted;
    }

	/*
	  Default implementation of contains checks inside bound region
	  and returns true if true. We do not want glass pane to consume events
	  for the region enclosed by bounds, hence the override.
	  */

    public boolean contains(int x, int y)
    {
        // A mouse listener of any kind, or a cursor other than the default, restores normal hit
        // testing, and the pane then takes events within its bounds.
        if (getMouseListeners().length == 0
            && getMouseMotionListeners().length == 0
            && getMouseWheelListeners().length == 0
            && getCursor() == Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
            return false;
        return super.contains(x, y);
    }
}
