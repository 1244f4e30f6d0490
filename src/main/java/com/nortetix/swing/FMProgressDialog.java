/*
 * Shows a modal option-pane dialog holding a message label, a progress bar and one Cancel button,
 * and lets a background task update and close it. A subclass supplies onCancel, which runs when
 * Cancel is pressed. The expected order is to construct, call showDialog on the event dispatch
 * thread, where it blocks until the dialog is disposed, drive setMessage and setValue from the
 * worker, then call close. The progress bar is static, so all instances share one bar and its
 * settings.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public abstract class FMProgressDialog {
	/**
	 * Shared by every instance; each constructor resets it to determinate with a fresh model at 0,
	 * and close sets its model to null.
	 */
	private static JProgressBar progressBar = new JProgressBar();
	private JLabel label;
	private JDialog dialog;

	private static final Logger log = Logger.getLogger(FMProgressDialog.class.getName());

	/**
	 * Create a new dialog.
	 * @param parentComponent the parent component
	 * @param title the dialog title
	 */
	public FMProgressDialog(Component parentComponent, String title) {
		log.fine("Created FMProgressDialog " + System.identityHashCode(this));
		log.fine("FMProgressDialog constructor...");

		progressBar.setIndeterminate(false);
		progressBar.setModel(new DefaultBoundedRangeModel());
		progressBar.setValue(0);

		label = new JLabel("");

		// The look and feel's Cancel text labels the only button and is matched in setValue below
		// to detect a press.
		final String cancelMessage = UIManager.getString("OptionPane.cancelButtonText");
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label);
		Object[] components = new Object[]{panel, progressBar};
		Object[] options = {cancelMessage};

		JOptionPane optionPane = new JOptionPane(components,
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.DEFAULT_OPTION, null,
				options,
				null) {
			// Pressing an option button calls setValue with that option; since super.setValue is
			// not called, the pane's value never changes, so the dialog made from it stays open
			// and onCancel has to end the work.
			@Override
			public void setValue(Object newValue) {
				if (cancelMessage.equals(newValue)) {
					log.log(Level.INFO, "User cancelled progress dialog");
					onCancel();
				}
			}
		};

		dialog = optionPane.createDialog(parentComponent, title);
		// A single space gives the label a one-line height, which with a width of 100 becomes its
		// minimum size before any message arrives.
		label.setText(" ");
		label.setMinimumSize(new Dimension(100, label.getPreferredSize().height));

	}

	/**
	 * Only to be called from the EDT
	 * @param centeredOn component to center dialog on
	 */
	public void showDialog(Component centeredOn) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
		}

		dialog.pack();

		// A null target, or one with non-zero size, goes to setLocationRelativeTo, with the shared
		// root frame for null; a 0×0 component instead centres by hand on the default screen, e.g.
		// a 1920×1080 screen and a 400×150 dialog give x 760, y 465.
		if (centeredOn == null || !centeredOn.getSize().equals(new Dimension(0, 0))) {
			dialog.setLocationRelativeTo(centeredOn != null ? centeredOn : JOptionPane.getRootFrame());
		}
		else {
			// Won't work on multi-monitor
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screenSize.width / 2) - (dialog.getWidth() / 2);
			int y = (screenSize.height / 2) - (dialog.getHeight() / 2);
			dialog.setLocation(x, y);
		}

		dialog.setLocationRelativeTo(null);
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.setVisible(true);
	}

	/**
	 * Only to be called from the EDT
	 * @param location point to display at
	 */
	public void showDialog(Point location) {
		if (location == null) {
			throw new IllegalArgumentException("location must not be null.");
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
		}

		dialog.pack();
		dialog.setLocation(location);
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	/**
	 * Only to be called from the EDT
	 */
	public void showDialog() {
		showDialog((Component) null);
	}

	public void setIndeterminate(boolean yn) {
		progressBar.setIndeterminate(yn);
	}

	public void setMessage(final String message) {
		// Updates are posted to the event dispatch thread in call order, so a worker thread may
		// call setMessage and setValue.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(message);
			}
		});
	}

	public void setValue(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}

	abstract public void onCancel();

	public void close() {
		Runnable closeTask = new Runnable() {
			public void run() {
				if (dialog == null) {
					throw new IllegalStateException("You must call showDialog before calling close().");
				}
				try {
					progressBar.setModel(null);
					// Emptying the content pane takes the option pane, and with it the shared bar,
					// out of this dialog before disposal; exceptions are logged, not thrown.
					dialog.getContentPane().removeAll();
					dialog.dispose();
					log.fine("After dispose...");
					log.fine("Disposed FMPRogressDialog " + System.identityHashCode(FMProgressDialog.this));
				}
				catch (Exception e) {
					log.log(Level.SEVERE, "Could not dispose dialog ", e);
				}
			}
		};
		// On the event dispatch thread the close runs at once; from other threads it is queued
		// with invokeLater, so close returns before the dialog is gone.
		if (EventQueue.isDispatchThread()) {
			closeTask.run();
		}
		else {
			log.fine("We are on worker thread, calling invokeAndWait to close...");
			EventQueue.invokeLater(closeTask);
		}
	}

	/**
	 * Uses reflection to read Swing's private TimerQueue and walk its timer chain through each
	 * Timer's nextTimer field, logging the count at FINE; any exception, such as a field absent in
	 * the running JDK, becomes a warning.
	 */
	public static void showSwingTimerQueue() {
		log.fine("*** Examining Swing TimerQueue...(5)");
		try {
			Class timerQueueClass = Class.forName("javax.swing.TimerQueue");
			Method createMethod = timerQueueClass.getDeclaredMethod("sharedInstance");
			createMethod.setAccessible(true);
			Object q = createMethod.invoke(null);
			log.fine("TimerQueue: " + q + " / " + System.identityHashCode(q));

			Field firstTimerField = timerQueueClass.getDeclaredField("firstTimer");
			firstTimerField.setAccessible(true);
			Field nextTimerField = Timer.class.getDeclaredField("nextTimer");
			nextTimerField.setAccessible(true);

			int timerCount = 0;
			Timer nextTimer = (Timer) firstTimerField.get(q);
			while (nextTimer != null) {
				timerCount++;
				nextTimer = (Timer) nextTimerField.get(nextTimer);
			}
			log.fine("Problem (extant) timers: " + timerCount);
		}
		catch (Exception ex) {
			log.log(Level.WARNING, "Couldn't get timer count", ex);
		}
	}

	public void setMin(int min) {
		progressBar.setMinimum(min);
	}

	public void setMax(int max) {
		progressBar.setMaximum(max);
	}

	public void setRangeModel(BoundedRangeModel model) {
		progressBar.setModel(model);
	}

	public JDialog getDialog() {
		return dialog;
	}

	public void setProgressStringPainted(boolean b) {
		progressBar.setStringPainted(b);
	}

	public void setProgressString(String progressString) {
		progressBar.setString(progressString);
	}
}
