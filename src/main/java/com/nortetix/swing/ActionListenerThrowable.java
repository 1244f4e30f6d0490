/*
 * Lets Swing action code throw checked exceptions: actionPerformed runs the subclass's
 * actionPerformedThrowable and turns anything it throws into a warning report placed near the
 * event's source component. Wrappers are unwrapped one level before reporting, and an Error is
 * rethrown after it is reported.
 */
package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public abstract class ActionListenerThrowable implements ActionListener
{
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        try
        {
            actionPerformedThrowable(e);
        }
        catch (Throwable t)
        {
            // An ExecutionException or InvocationTargetException is replaced by its cause, one
            // level only; a wrapper with no cause is reported as it is.
            Throwable cause = t;

            if (cause instanceof ExecutionException
                || cause instanceof InvocationTargetException)
            {
                if (cause.getCause() != null)
                    cause = cause.getCause();
            }

            Component c;

            if (e.getSource() instanceof Component)
                c = (Component)e.getSource();
            else
                c = JOptionPane.getRootFrame();

            String msg;

            // Unchecked throwables use toString so the class name appears in the message; checked
            // ones show only getMessage.
            if (cause instanceof RuntimeException || cause instanceof Error)
                msg = cause.toString();
            else
                msg = cause.getMessage();

            ExceptionUtils.reportAndLogException(Level.WARNING, c,
                                                 msg, null, cause);

            // if an Error, rethrow it
            if (t instanceof Error)
                throw (Error)t;
        }
    }

    public abstract void actionPerformedThrowable(ActionEvent e)
        throws Exception;
}
