/*
 * Form panel where a user enters the registered-to name and the license key for a Registration and
 * sees its license information. setRegistration must be called before checkLicense, because
 * checkLicense writes into the registration it stored. The panel uses absolute positioning and
 * works out its own preferred size from its children's bounds.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LicenseKeyEntryPanel extends JPanel {
	/**
	 * Null until setRegistration runs; checkLicense then changes this same object.
	 */
	private Registration registration;
	private static final Logger log = Logger.getLogger(LicenseKeyEntryPanel.class.getName());

	public LicenseKeyEntryPanel() {
		initComponents();
		customizeComponents();
	}

	/**
	 * Copies both fields into the registration, asks it to validate and shows its license info on
	 * success. Any InvalidLicenseException, including the one refusing developer variants, puts
	 * its message in the text area, is marked retryable and is rethrown.
	 */
	public void checkLicense() throws InvalidLicenseException {
		try {
			String registeredTo = registeredToField.getText();
			String licenseKey = licenseKeyField.getText();
			log.fine("Registering license / registeredTo: " + registeredTo);

			registration.setCompanyName(registeredTo);
			registration.setLicenseKey(licenseKey);

			// The variant test runs only after this validation returns without throwing, so a
			// developer license is first accepted here and then refused.
			registration.checkLicense();

			// Variants 3 and 4 are developer licenses
			if (registration.getLicense().getVariant() == 3 || registration.getLicense().getVariant() == 4) {
				throw new InvalidLicenseException("You cannot use a developer license in the preference dialog; you must the registration functions.", registration.getLicense());
			}

			licenseText.setText(registration.getLicenseInfo());
		}
		catch (InvalidLicenseException e) {
			licenseText.setText(e.getLocalizedMessage());
			e.setPossibleToRetry(true);

			throw e;
		}
	}

	/**
	 * The key field is filled only when displayLicenseKey is true; otherwise it keeps whatever
	 * text it already holds.
	 */
	public void setRegistration(Registration registration, boolean displayLicenseKey) {
		this.registration = registration;

		licenseText.setText(registration.getLicenseInfo());
		registeredToField.setText(registration.getCompanyName());

		if (displayLicenseKey) {
			licenseKeyField.setText(registration.getLicenseKey());
		}
	}

	private void customizeComponents() {
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		licenseText = new JTextArea();
		licenseKeyLabel = new JLabel();
		licenseKeyField = new JTextField();
		registeredToField = new JTextField();
		registeredToLabel = new JLabel();

		//======== this ========
		setLayout(null);

		//---- licenseText ----
		licenseText.setText("<Plugin name>\nRegistered to: <Company name>\nLicense type: <Put license type here>");
		licenseText.setLineWrap(true);
		licenseText.setWrapStyleWord(true);
		licenseText.setOpaque(false);
		licenseText.setEditable(false);
		add(licenseText);
		licenseText.setBounds(50, 10, 300, 65);

		//---- licenseKeyLabel ----
		licenseKeyLabel.setText("License key:");
		add(licenseKeyLabel);
		licenseKeyLabel.setBounds(new Rectangle(new Point(30, 80), licenseKeyLabel.getPreferredSize()));
		add(licenseKeyField);
		licenseKeyField.setBounds(120, 80, 250, licenseKeyField.getPreferredSize().height);
		add(registeredToField);
		registeredToField.setBounds(120, 110, 250, 22);

		//---- registeredToLabel ----
		registeredToLabel.setText("Registered to:");
		add(registeredToLabel);
		registeredToLabel.setBounds(new Rectangle(new Point(20, 110), registeredToLabel.getPreferredSize()));

		// JFormDesigner - End of component initialization  //GEN-END:initComponents

		Dimension preferredSize = new Dimension();
		// With a null layout there is no computed preferred size, so it is taken from the farthest
		// right and bottom child edges. For example, the key field at x 120 with width 250 gives a
		// width of 370.
		for (int i = 0; i < getComponentCount(); i++) {
			Rectangle bounds = getComponent(i).getBounds();
			preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
			preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
		}
		// Right and bottom insets are added to the farthest edges; with no border set, they are
		// zero.
		Insets insets = getInsets();
		preferredSize.width += insets.right;
		preferredSize.height += insets.bottom;
		setMinimumSize(preferredSize);
		// Minimum and preferred sizes are the same, so the dialog's pack uses exactly this size.
		setPreferredSize(preferredSize);
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JTextArea licenseText;
	private JLabel licenseKeyLabel;
	private JTextField licenseKeyField;
	private JTextField registeredToField;
	private JLabel registeredToLabel;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
