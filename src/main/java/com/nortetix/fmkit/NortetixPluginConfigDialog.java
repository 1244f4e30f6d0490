/*
 * Shows a modal dialog, titled with the plugin's name, that holds a row of buttons and no other
 * controls. "Report a bug" opens a BugReporter owned by this dialog. "Ask a question" appears only
 * when the plugin has a support URL, and it opens that URL through an operating-system command.
 * "OK" closes the dialog.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class NortetixPluginConfigDialog extends JDialog {
	private NortetixPlugin whichPlugin;
	private Registration registration;

	public NortetixPluginConfigDialog(NortetixPlugin whichPlugin,
								   Registration registration,
								   final Frame owner)
			throws HeadlessException {

		// The true flag makes the dialog modal, so showing it blocks the caller until OK disposes
		// it.
		super(owner, whichPlugin.getName() + " configuration", true);

		this.whichPlugin = whichPlugin;
		this.registration = registration;

		// The fields are assigned before the components are built because the button listeners
		// read whichPlugin and registration.
		initComponents();
	}

	private void initComponents() {
		// A GridLayout with no arguments puts every added button in a single row at equal widths.
		final JPanel buttonPanel = new JPanel(new GridLayout());
		final JButton bugButton = new JButton("Report a bug");
		bugButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final BugReporter reporter = new BugReporter(NortetixPluginConfigDialog.this, whichPlugin,
					registration);
				reporter.pack();
				reporter.setVisible(true);
			}
		});
		buttonPanel.add(bugButton);

		if (whichPlugin.getSupportUrl() != null) {
			final JButton supportButton = new JButton("Ask a question");
			supportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					launch(whichPlugin.getSupportUrl());
				}
			});
			buttonPanel.add(supportButton);
		}
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				dispose();
			}
		});

		buttonPanel.add(okButton);

		final JPanel buttonRow = new JPanel( new FlowLayout( FlowLayout.TRAILING ));
		buttonRow.add(buttonPanel);

		// Making OK the default button lets the Enter key close the dialog.
		getRootPane().setDefaultButton( okButton );
		setContentPane(buttonRow);
	}

	/**
	 * Waits for the started process to end and returns its exit code. Any exception, including
	 * interruption while waiting, is rethrown wrapped in a RuntimeException.
	 */
	public int launch(final String url) {
		try {
			// Any os.name that contains "Windows" takes the cmd.exe start route, and every other
			// system runs open.
			final boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;

			final String[] cmd;
			if(isWindows) {
				cmd = new String[] { "cmd.exe", "/C", "start", url}; //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				cmd = new String[] { "open", url };   //$NON-NLS-1$
			}

			final Process process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			return process.exitValue();

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

}
