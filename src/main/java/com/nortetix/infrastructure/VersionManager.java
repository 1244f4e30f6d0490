package com.nortetix.infrastructure;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Keeps track of the {@link VersionItem}s of a versioned class. The number of the last applied
 * version is stored in the user preferences for the package of that class, and
 * {@link #updateToCurrentVersion()} runs every update that is newer than it.
 */

public class VersionManager {

	private static final Logger log = Logger.getLogger(VersionManager.class.getName());

	/**
	 * Gets the VersionedClass attribute of the VersionManager object
	 *
	 *@return    The VersionedClass value
	 */
	public final Class getVersionedClass() {
		return this.versionedClass;
	}


	/**
	 * Constructor for the VersionManager object
	 *
	 *@param  versionedClass  Which versionedClass does this object version?
	 */
	public VersionManager(Class versionedClass) {
		if (versionedClass == null) {
			throw new IllegalArgumentException("You cannot pass a null versionedClass to the constructor.");
		}
		this.versionedClass = versionedClass;
		this.versionMap = new TreeMap<>(new Comparator<Float>() {
			@Override
			public int compare(Float o, Float oo) {
				return o.compareTo(oo);
			}
		});
	}


	/**
	 * Adds a version item to this manager, keyed by its version number.
	 *
	 *@param  item     The item which contains information about the version.
	 *@exception  IllegalArgumentException Thrown if the version number is -1, which is a
	 * reserved value, or if an item with the same version number was already added.
	 */
	public final void addItem(VersionItem item) {
		if (item.getVersionNumber() == -1) {
			throw new IllegalArgumentException("You cannot use -1 as a version number; it is a reserved value.");
		}
		if (getVersionNumber(item.getVersionNumber()) != null) {
			throw new IllegalArgumentException("You may not add the same VersionItem ("
					+ item.getVersionNumber() + ") twice.");
		}
		versionMap.put(new Float(item.getVersionNumber()), item);
	}

	/**
	 * Adds each of the given version items, see {@link #addItem(VersionItem)}.
	 *
	 *@param  items     The items which contain information about the versions.
	 */
	public final void addItems(VersionItem[] items) {
		for (int n = 0; n < items.length; n++) {
			this.addItem(items[n]);
		}

	}


	/**
	 * The current version of the class (the highest version number added)
	 *
	 *@return    The CurrentVersion value
	 */
	public final VersionItem getCurrentVersion() {
		return versionMap.get(versionMap.lastKey());
	}


	/**
	 * Gets the FirstVersion attribute of the VersionManager object
	 *
	 *@return    The FirstVersion value
	 */
	public final VersionItem getFirstVersion() {
		return versionMap.get(versionMap.firstKey());

	}


	/**
	 * Convenience method that returns the current version number including
	 * the date.
	 *
	 *@return    The VersionNumberAndDate value
	 */
	public final String getCurrentVersionNumberAndDate() {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return getCurrentVersion().getVersionNumber() + " : " + dateFormat.format(getCurrentVersion().getVersionDate());
	}


	/**
	 * Convenience method that returns the current version string including
	 * the date.
	 *
	 *@return    The VersionStringAndDate value
	 */
	public final String getCurrentVersionStringAndDate() {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return getCurrentVersion().getVersionString() + " : " + dateFormat.format(getCurrentVersion().getVersionDate());
	}


	/**
	 *  Updates the version as necessary. This is done by determining the previous
	 *  version number and applying all necessary updates.
	 */
	public final void updateToCurrentVersion() throws VersionMissingException {
		VersionItem previousVersion = this.getPreviousVersion();

		if (previousVersion == this.getCurrentVersion()) {
			log.log(Level.INFO, "No update is necessary - already up-to-date.");
			return;
		}

		Collection<VersionItem> values = versionMap.values();
		VersionItem[] versions = values.toArray(new VersionItem[values.size()]);

		// run by update execution order first, then by version number
		Arrays.sort(versions, new Comparator<VersionItem>() {
			@Override
			public int compare(VersionItem o, VersionItem o1) {
				VersionItem al = o,
						bl = o1;
				int result = al.getUpdateExecutionOrder() - bl.getUpdateExecutionOrder();
				if (result == 0) {
					result = al.getVersionNumber() > bl.getVersionNumber() ? 1 : -1;
				}
				return result;
			}
		});


		log.info("Upgrading from " + previousVersion.getVersionString() + " to new version " + this.getCurrentVersion().getVersionString());

		float newVersion = 0;

		for (VersionItem version : versions) {
			VersionItem eachVersion = version;
			if (eachVersion.getVersionNumber() <= previousVersion.getVersionNumber()) {
				//already done
				continue;
			}

			System.out.print(eachVersion.userPresentableDescription() + "... ");

			try {
				eachVersion.doUpdate();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			log.info("update " + eachVersion.toString() + " done");

			this.setPreviousVersionNumber(eachVersion.getVersionNumber());

			newVersion = Math.max(newVersion, eachVersion.getVersionNumber());
		}

		this.setPreviousVersionNumber(newVersion);
		log.info("Finished upgrade.");
	}


	/**
	 *  Retrieves the previous version (when this class was last run)
	 *
	 *@return    The PreviousVersion value
	 *@exception  WrongVersionException  Thrown if the stored version number matches none of the added items.
	 */
	public final VersionItem getPreviousVersion() throws VersionMissingException {
		final float prevNumber = getPreviousVersionNumber();
		final VersionItem result = this.getVersionNumber(prevNumber);
		if (result == null) {
			throw new WrongVersionException(prevNumber, this.getCurrentVersion().getVersionNumber(), this.getVersionHistory());
		}
		return result;
	}


	/**
	 *  Stores the version number of the given item as the previous version in the preferences.
	 *
	 *@param  input  The new PreviousVersion value
	 */
	public final void setPreviousVersion(VersionItem input) {
		this.setPreviousVersionNumber(input.getVersionNumber());
	}


	/**
	 *  Retrieves the previous version number (when this class was last run)
	 *
	 *@return    The PreviousVersionNumber value
	 */
	protected float getPreviousVersionNumber() throws VersionMissingException {
		Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
		float previousVersion = prefs.getFloat(VersionManager.PREV_VERSION, -1);
		if (previousVersion == -1) {
			throw new VersionMissingException("Couldn't determine previous version number");
		}
		return previousVersion;
	}


	/**
	 *  Stores the previous version number in the preferences.
	 *
	 *@param  input  The new PreviousVersionNumber value
	 */
	protected void setPreviousVersionNumber(float input) {
		Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
		prefs.putFloat(VersionManager.PREV_VERSION, input);
	}


	/**
	 *  Returns the version item for the version number identified by the input parameter. This
	 *  method returns null if no VersionItem is found for the input version number.
	 *
	 *@param  versionNumber   The input version number being looked for.
	 *@return         The VersionItem, or null
	 */
	private VersionItem getVersionNumber(float versionNumber) {
		return versionMap.get(new Float(versionNumber));
	}


	/**
	 * Gives you a listing of the version history, newest first
	 */
	public final String getVersionHistory() {
		StringBuffer result = new StringBuffer();
		List<VersionItem> itemList = new ArrayList<VersionItem>(versionMap.values());
		Collections.reverse(itemList);
		final Iterator it = itemList.iterator();

		if (it.hasNext()) {
			result.append(((VersionItem) it.next()).userPresentableDescription());
		}
		while (it.hasNext()) {
			result.append("\n" + ((VersionItem) it.next()).userPresentableDescription());
		}
		return result.toString();
	}

	/**  Which class does this Versioning apply to?  */
	private Class versionedClass;

	/**  The name of the preference where the previous version number is kept  */
	private static final String PREV_VERSION = "previousVersion";

	/**  The version items known to this manager. The key is the version number.
	 */
	private SortedMap<Float, VersionItem> versionMap;

	/**
	 *  Thrown when no previous version number is stored in the preferences.
	 */
	public static final class VersionMissingException extends Exception {

		/**
		 * Constructor for the VersionMissingException object
		 *
		 *@param  s  The detail message
		 */
		public VersionMissingException(String s) {
			super(s);
		}

		private static final long serialVersionUID = 8698410055717895382L;
	}


	/**
	 * Thrown if the previous version number stored in the preferences
	 * matches none of the VersionItems added to the manager.
	 */
	public static final class WrongVersionException extends RuntimeException {

		/**
		 *  Constructor for the WrongVersionException object
		 *
		 *@param versionFound The previous version number that was found
		 *@param currentVersion The current version in the application code
		 *@param theVersionHistory What is the program's version history?
		 */
		public WrongVersionException(float versionFound, float currentVersion, String theVersionHistory) {
			super("Previous version number is " + versionFound + ", which "
					+ "does match any of the VersionItems added to this manager. "
					+ "The current version in the application code is " + currentVersion
					+ ". You may be running an old version of the application.");
			this.versionHistory = theVersionHistory;
		}


		/**
		 * What is this application's chronology of versions?
		 *
		 *@return    The VersionHistory value
		 */
		public String getVersionHistory() {
			return this.versionHistory;
		}


		/**
		 *  The message followed by the version history.
		 *
		 *@return    The string value
		 */
		@Override
		public String toString() {
			return super.toString() + "\n" + this.versionHistory;
		}

		/**  What is this application's chronology of versions  */
		private String versionHistory;
		private static final long serialVersionUID = 2733340328353251318L;
	}
}
