/*
 * Builds a collapsible section. A toggle button drawn with the look and feel's tree expand and
 * collapse icons sits at the left, and a title component sits at the top of a content area.
 * Selecting the toggle adds the expanded view below the title, and deselecting it removes the
 * view. Every change to the toggle, whether from a click or from expand and collapse, reaches
 * updateState through the item listener, and updateState runs again when the expanded view is
 * replaced.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class DisclosurePanel extends JPanel
{
    private final JToggleButton triangle;

    private final JPanel contentArea;

    private JComponent titleComponent;

    private JComponent expandedView;


    public DisclosurePanel()
    {
        super(new BorderLayout());
        triangle = new JToggleButton();
        triangle.setBorderPainted(false);
        // The button is sized to the collapsed icon with its border hidden, so it shows as a bare
        // triangle; the look and feel must provide Tree.collapsedIcon.
        Icon collapsedIcon = UIManager.getIcon("Tree.collapsedIcon");
        triangle.setPreferredSize
            (new Dimension(collapsedIcon.getIconWidth(),
                           collapsedIcon.getIconHeight()));
        triangle.setIcon(collapsedIcon);

        triangle.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));

        // Right-aligned with no gaps in the west region, so the triangle sits against the content
        // area.
        JPanel trianglePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                                                         0, 0));
        trianglePanel.add(triangle);
        add(trianglePanel, BorderLayout.WEST);

        contentArea = new JPanel(new BorderLayout());
        add(contentArea, BorderLayout.CENTER);

        triangle.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateState();
            }
        });
    }

    public DisclosurePanel(String titleComponent, JComponent expandedView)
    {
        this(new JLabel(titleComponent), expandedView);
    }

    public DisclosurePanel(@Nullable JComponent titleComponent,
                           JComponent expandedView)
    {
        // The no-argument constructor must run first so that triangle and contentArea exist before
        // the setters use them.
        this();
        setTitleComponent(titleComponent);
        setExpandedView(expandedView);
    }

    public final void setExpandedView(JComponent expandedView)
    {
        // If the panel is already expanded, updateState shows the new view at once; otherwise it
        // appears on the next expand.
        this.expandedView = expandedView;
        updateState();
    }

    public JComponent getExpandedView()
    {
        return expandedView;
    }

    public final void setTitleComponent(JComponent titleComponent)
    {
        // The previous title is removed first so only one component occupies the NORTH slot.
        if (this.titleComponent != null)
            contentArea.remove(this.titleComponent);
        this.titleComponent = titleComponent;
        contentArea.add(BorderLayout.NORTH, titleComponent);
        revalidate();
    }

    public JComponent getTitleComponent()
    {
        return titleComponent;
    }

    public void setTitle(String titleText)
    {
        setTitleComponent(new JLabel(titleText));
    }

    public String getTitle()
    {
        // Returns null when the title is a custom component rather than a JLabel.
        if (titleComponent instanceof JLabel)
            return ((JLabel)titleComponent).getText();
        return null;
    }

    private void updateState()
    {
        // Adding a component that is already a child just re-adds it, so repeated updates while
        // expanded don't duplicate the view.
        if (triangle.isSelected())
        {
            if (expandedView != null)
                contentArea.add(expandedView, BorderLayout.CENTER);
        }
        else if (expandedView != null)
            contentArea.remove(expandedView);
        contentArea.revalidate();
        contentArea.repaint();
    }

    public void expand()
    {
        triangle.setSelected(true);
    }

    public void collapse()
    {
        triangle.setSelected(false);
    }
}
