/*
 * Builds its form once in the constructor and then waits for Send. Sending reads the fields on the
 * event thread and adds the order ID and licence info when a registration yields a valid licence.
 * It then hands the call to a SwingWorker so the slow upload leaves the dialog responsive. Send
 * stays disabled meanwhile; done() returns to the event thread and either closes the dialog or
 * shows the error and re-enables Send.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * A form for sending a problem report: reply address, phone, description and whether to include the log.
 * It is sent with {@link Plugin#reportProblem}; the order ID and licence info go along when the plugin is licensed.
 */
public class BugReporter extends JDialog {
	private static final Logger log = Logger.getLogger(BugReporter.class.getName());

	private final NortetixPlugin whichPlugin;
	private final Registration registration;

	private final JTextField emailField = new JTextField(30);
	private final JTextField phoneField = new JTextField(30);
	private final JTextArea descriptionArea = new JTextArea(8, 30);
	private final JCheckBox includeLogBox = new JCheckBox("Include the log file");
	private final JButton sendButton = new JButton("Send");

	/**
	 * @param registration the plugin's registration, or null
	 */
	public BugReporter(JDialog owner, NortetixPlugin whichPlugin, Registration registration) {
		// Modal, so setVisible(true) on this dialog blocks its caller until the report is sent or
		// cancelled.
		super(owner, "Report a problem with " + whichPlugin.getName(), true);
		this.whichPlugin = whichPlugin;
		this.registration = registration;
		initComponents();
	}

	private void initComponents() {
		// Zero rows means a single column that grows by one row for each component added.
		final JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(new JLabel("Your email address:"));
		fields.add(emailField);
		fields.add(new JLabel("Phone:"));
		fields.add(phoneField);
		fields.add(new JLabel("Describe the problem:"));

		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		sendButton.addActionListener(e -> send());

		final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonRow.add(includeLogBox);
		buttonRow.add(cancelButton);
		buttonRow.add(sendButton);

		final JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(fields, BorderLayout.NORTH);
		content.add(new JScrollPane(descriptionArea), BorderLayout.CENTER);
		content.add(buttonRow, BorderLayout.SOUTH);

		// Enter in a text field presses Send; the description area consumes Enter itself to start
		// a new line.
		getRootPane().setDefaultButton(sendButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(content);
	}

	private void send() {
		final String email = emailField.getText();
		final String phone = phoneField.getText();
		final String description = descriptionArea.getText();
		final boolean includeLog = includeLogBox.isSelected();
		// Stays 0, and licence info stays null, when there is no registration or its licence is
		// invalid.
		Integer orderId = 0;
		String licenseInfo = null;
		if (registration != null) {
			try {
				License license = registration.getLicense();
				orderId = license.getOrderID();
				licenseInfo = registration.getLicenseInfo();
			} catch (InvalidLicenseException e) {
				log.log(Level.FINE, "Not licensed; the report goes without licence info", e);
			}
		}
		// Effectively final copies, so the anonymous worker below can capture them.
		final Integer finalOrderId = orderId;
		final String finalLicenseInfo = licenseInfo;

		// Disabled before the worker starts so that a second click cannot send the report twice.
		sendButton.setEnabled(false);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Runs on a worker thread, never the event thread; any exception it throws is held
				// until get() in done().
				whichPlugin.reportProblem(email, description, phone, finalOrderId, finalLicenseInfo, includeLog);
				return null;
			}

			@Override
			protected void done() {
				// get() rethrows a failure from doInBackground wrapped in an ExecutionException,
				// whose message is the cause's class and message.
				try {
					get();
					JOptionPane.showMessageDialog(BugReporter.this, "Thank you. Your report has been sent.");
					dispose();
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not send the problem report", e);
					JOptionPane.showMessageDialog(BugReporter.this, "The report could not be sent: " + e.getMessage(),
							getTitle(), JOptionPane.ERROR_MESSAGE);
					// Re-enabled only on failure, so the user can correct the form and try again.
					sendButton.setEnabled(true);
				}
			}
		}.execute();
	}
}
