/*
 * Builds a dialog with a status label on top and a progress bar in the middle. When the dialog is
 * cancellable, a right-aligned cancel button at the bottom disposes it. The bar follows a
 * caller-supplied BoundedRangeModel, or runs indeterminate when none is given. setProgressValue
 * and setStatusMessage can be called from any thread: on the event dispatch thread they update at
 * once, and from other threads they queue the update there.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * A dialog box to show a task's progress, with an optional cancel button.
 */
public class ProgressDialog extends JDialog
{

    /**
     * Null unless the dialog was built as cancellable, and getCancelButton then returns null too.
     */
    private JButton cancelButton;

    private static final Logger log = Logger.getLogger(ProgressDialog.class.getName());
    private JLabel statusLabel = new JLabel(" ");
    private JProgressBar progress = new JProgressBar();

    public ProgressDialog(Frame owner, String title, boolean modal, BoundedRangeModel model, boolean isCancellable) throws HeadlessException
    {
        super(owner, title, modal);

        // Without a model there is no range to fill, so the bar animates indefinitely.
        if (model == null)
            progress.setIndeterminate(true);
        else
            progress.setModel(model);

        if (isCancellable)
        {
            // The button label comes from the look and feel's localized Cancel text.
            String cancelMessage = UIManager.getString("OptionPane.cancelButtonText");
            cancelButton = new JButton(cancelMessage);
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancelling only disposes the dialog. Callers that need to stop their task
                    // can add their own listener through getCancelButton.
                    ProgressDialog.this.dispose();
                }

            });
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(statusLabel, BorderLayout.NORTH);
        getContentPane().add(progress, BorderLayout.CENTER);
        if (isCancellable)
        {
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(cancelButton);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }
    }

    public void setProgressValue(final int newValue)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // When a model was supplied, this writes into that shared model, so other views of
                // it also move.
                progress.setValue(newValue);
            }
        };

        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    public void setStatusMessage(final String message)
    {
        // Every message is logged at INFO on the calling thread, before the label update is handed
        // to the event thread.
        log.info("Setting status to: " + message);

        Runnable task = new Runnable()
        {
            public void run()
            {
                statusLabel.setText(message);
            }
        };

        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    public JButton getCancelButton()
    {
        return cancelButton;
    }
}
