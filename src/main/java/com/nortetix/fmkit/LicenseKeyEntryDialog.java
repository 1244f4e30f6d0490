/*
 * Modal dialog that wraps a LicenseKeyEntryPanel with OK, Cancel, help, bug-report and optional
 * extra buttons. showDialog loads the registration into the panel, blocks until the dialog goes
 * away and then reports whether OK succeeded. OK asks the panel to validate and store the entered
 * key; if the check fails, the dialog stays open, and when a retry is possible a
 * RegisterablePlugin is told its registration changed. Help opens the plugin's support URL with
 * the operating system's launcher, and the bug button opens a BugReporter for the same plugin and
 * registration.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The standard license key entry dialog
 */
public class LicenseKeyEntryDialog extends JDialog {
	private static final Logger log = Logger.getLogger(LicenseKeyEntryDialog.class.getName());
	private final Registration registration;

	/**
	 * Set only by the OK handler after a successful license check, and read by showDialog once the
	 * modal dialog closes.
	 */
	private boolean hitOK=false;

	private NortetixPlugin whichPlugin;

	private JPanel dialogPane;
	private JPanel contentPanel;
	private LicenseKeyEntryPanel panel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;
	private JButton bugButton;
	private JButton otherButton;

	/**
	 * Components are built here, so addOtherButton can be called before showDialog.
	 */
	public LicenseKeyEntryDialog(Frame owner, Registration registration, NortetixPlugin whichPlugin) {
		super(owner);
		this.registration = registration;
		this.whichPlugin  = whichPlugin;
		setModal(true);
		setResizable(false);
		initComponents();
	}

	/**
	 * The dialog is modal, so setVisible(true) blocks until a handler disposes it or the window is
	 * closed. Only a successful OK returns true; Cancel, help and the window's close box return
	 * false. showLicenseKey controls whether the stored key is filled in.
	 */
	public boolean showDialog(boolean showLicenseKey) {
		panel.setRegistration(registration, showLicenseKey);

		pack();

		// Overrides the owner-relative position set in initComponents with a fixed screen offset.
		setLocation(150, 150);
		setVisible(true);
		toBack();
		toFront();
		return hitOK;
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		panel = new LicenseKeyEntryPanel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		helpButton = new JButton();
		bugButton = new JButton();
		otherButton = new JButton();
		//======== this ========
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setLayout(new BorderLayout());

			//======== contentPanel ========
			{
				contentPanel.setLayout(new BorderLayout());

				//---- panel ----
				contentPanel.add(panel, BorderLayout.CENTER);

				//======== buttonPanel ========
				{
					buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

					//---- okButton ----
					okButton.setText("OK");
					buttonPanel.add(okButton);

					//---- cancelButton ----
					cancelButton.setText("Cancel");
					buttonPanel.add(cancelButton);

					//---- helpButton ----
					helpButton.setText("Ask a question");
					buttonPanel.add(helpButton);

					//---- bugButton ----
					bugButton.setText("Report a bug");
					buttonPanel.add(bugButton);

					//---- otherButton ----
					otherButton.setText("[OtherButton]");
					buttonPanel.add(otherButton);
				}
				contentPanel.add(buttonPanel, BorderLayout.SOUTH);
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
		getRootPane().setDefaultButton(okButton);
		// The extra button stays hidden until addOtherButton supplies an action; the
		// default-button setting above makes Enter trigger OK.
		otherButton.setVisible(false);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// dispose runs only after checkLicense passes, so invalid input leaves the
					// dialog open for another try.
					panel.checkLicense();
					hitOK = true;
					dispose();
				}
				catch (InvalidLicenseException e) {
					log.info("Registration failed with exception: " + e.getMessage());
					// The panel calls setPossibleToRetry(true) on each InvalidLicenseException
					// before rethrowing it.
					if (e.isPossibleToRetry() && whichPlugin instanceof RegisterablePlugin) {
						((RegisterablePlugin) whichPlugin).registrationDidChange();
					}
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// The support URL is checked here only to hide the help button; the listener reads it
		// again when clicked.
		if (whichPlugin.getSupportUrl() == null) {
			helpButton.setVisible(false);
		}

		// TODO: generalize this
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposes first so showDialog returns false, then blocks the event thread until
				// the launcher process exits.
				dispose();
				launch(whichPlugin.getSupportUrl());
			}
		});

		bugButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The bug reporter is owned by this dialog and shares its plugin and registration;
				// the license dialog itself stays open.
				BugReporter reporter = new BugReporter(LicenseKeyEntryDialog.this, whichPlugin, registration);
				reporter.pack();
				reporter.setVisible(true);
			}
		});
	}

	/**
	 * Uses cmd.exe's start command when os.name contains "Windows" and the open command otherwise,
	 * waits for it and returns its exit code. Any failure, including interruption, is rethrown
	 * wrapped in a RuntimeException.
	 */
	public int launch(String url) {
		try {
			boolean isWindows = (System.getProperty("os.name").indexOf("Windows") >= 0);
			String[] cmd;

			if (isWindows) {
				cmd = new String[]{"cmd.exe", "/C", "start", url};
			}
			else {
				cmd = new String[]{"open", url};
			}

			Process process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			return process.exitValue();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * setAction also takes the button text from the action. Returning this allows chaining, e.g.
	 * dialog.addOtherButton(a).showDialog(false).
	 */
	public LicenseKeyEntryDialog addOtherButton(Action buttonAction) {
		otherButton.setAction(buttonAction);
		otherButton.setVisible(true);

		return this;
	}
}
