/*
 * Edits a property value as text in a Swing text component and pushes the text into the editor
 * value through setValue. With the default single-line field, edits made while it has focus are
 * held as dirty and committed when focus leaves or input is verified. Edits made without focus
 * commit at once. With a supplied component, every edit commits at once. A flag stops committed
 * text from being written back into the component.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

public class StringEditor extends PropertyEditorSupport
{
    private static final Logger log = Logger.getLogger(StringEditor.class.getName());

    /**
     * Set only while processChanges runs, so the setValue it calls stores the value without
     * rewriting the text being edited.
     */
    private boolean ignoreUpdates = false;
    protected JTextComponent textField;
    /**
     * True while the focused field holds edits not yet committed.
     */
    private boolean dirty;

    public StringEditor()
    {
        textField = new JTextField(16);
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                // Edits made while the field lacks focus, such as setText from code, are committed
                // immediately.
                if (textField.isFocusOwner())
                    dirty = true;
                else
                    processChanges();
            }
        });
        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (!e.isTemporary()) {
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (dirty)
                    processChanges();
            }
        });
        // Commits pending edits when focus is about to move. It always returns true, so the text
        // itself never blocks the focus change.
        textField.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                if (dirty)
                    processChanges();
                return true;
            }
        });
    }

    public StringEditor(JTextComponent textComponent)
    {
        textField = textComponent;
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                processChanges();
            }
        });
    }

    private void processChanges() {
        ignoreUpdates = true;
        try {
            // The raw text is stored as the value; setAsText is not used.
            setValue(textField.getText());
        } catch (Exception e) {
            // Any failure in setValue is rethrown unchecked, and the finally still clears both
            // flags.
            throw new RuntimeException(e);
        } finally {
            ignoreUpdates = false;
            dirty = false;
        }
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        if (!ignoreUpdates) {
            // Text comes from getAsText on the value just stored, and a null value clears the
            // field.
            textField.setText(value == null ? null : getAsText());
        }
    }

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        // A single-line field is returned as is. Any other text component is wrapped in a new
        // scroll pane on each call.
        return textField instanceof JTextField ? textField : new JScrollPane(textField);
    }
}
