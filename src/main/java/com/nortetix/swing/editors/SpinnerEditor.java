/*
 * Wraps a JSpinner supplied by the caller as a property editor and keeps the editor value and the
 * spinner value in step in both directions. A spinner change calls setValue. That fires property
 * change events through the superclass and writes the value back into the spinner. A flag in the
 * change listener stops that write-back from re-entering the listener.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyEditorSupport;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerEditor extends PropertyEditorSupport
{
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
    private final JSpinner spinner;

    public SpinnerEditor(JSpinner spinner) {
        this.spinner = spinner;
        panel.add(spinner);

        spinner.addChangeListener(new ChangeListener() {
            // Stays true from the first handled change until the event queue runs the reset below,
            // so change events that arrive in between are skipped.
            public boolean ignoreEvents;

            @Override
            public void stateChanged(ChangeEvent e) {
                if (!ignoreEvents) {
                    ignoreEvents = true;
                    try {
                        setValue(spinner.getValue());
                    } finally {
                        // The reset is queued instead of done at once, so change events raised
                        // while setValue writes back into the spinner still find the flag set.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ignoreEvents = false;
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        spinner.setValue(value);
    }

    @Override
    public Object getValue()
    {
        // Reads come from the spinner, so any edit not yet pushed through setValue is still
        // returned.
        return spinner.getValue();
    }

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        return panel;
    }
}
