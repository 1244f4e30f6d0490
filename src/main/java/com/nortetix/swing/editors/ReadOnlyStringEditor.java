/*
 * Shows a property value as the text of a label used as the custom editor, with no way to edit it.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyEditorSupport;

import javax.swing.JLabel;

public class ReadOnlyStringEditor extends PropertyEditorSupport
{
    private JLabel label = new JLabel();

    public ReadOnlyStringEditor() {
        label.setLayout(new FlowLayout(FlowLayout.LEADING));
    }

    @Override
    public void setValue(Object value) {
        // The value is only turned into label text, and String.valueOf shows null as the text
        // "null".
        label.setText(String.valueOf(value));
    }

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        return label;
    }
}
