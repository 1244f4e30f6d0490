package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters a filename based on a few simple rules
 */
public class CustomNameFilter implements FileFilter, FilenameFilter, Serializable {

	/**
	 * Constructor for the CustomNameFilter object; the suffix is matched case-insensitively
	 */
	public CustomNameFilter(boolean stripInvisibles, String theSuffix) {
		this.stripInvisibles = stripInvisibles;
		if (theSuffix != null) {
			regex = Pattern.compile(".*"+Pattern.quote(theSuffix), Pattern.CASE_INSENSITIVE);
			hasSuffix = true;
		}
	}


	/**
	 * Constructor for the CustomNameFilter object
	 */
	public CustomNameFilter(boolean stripInvisibles, Pattern regex) {
		this.stripInvisibles = stripInvisibles;
		this.regex = regex;
	}


	/**
	 * Tests if a specified file should be included in a file list.
	 *
	 * @param  pathname  The name of the given file.
	 * @return           <code>true</code> If and only if the name should be included in
	 *      the file list; <code>false</code> otherwise.
	 */
	@Override
	public boolean accept(File pathname) {
		return accept(pathname.getParentFile(), pathname.getName());
	}


	/**
	 * Tests if the given filename should be included in a file list.
	 *
	 * @param  directory  The directory in which the given file resides.
	 * @param  filename   The given file's name.
	 * @return            <code>true</code> If and only if the name should be included in
	 *      the file list; <code>false</code> otherwise.
	 */
	@Override
	public boolean accept(File directory, String filename) {
		if (stripInvisibles && filename.charAt(0) == '.') {
			return false;
		}

		if (regex == null) {
			return true;
		}
		Matcher m = regex.matcher(filename);
		return m.matches();
	}

	/**
	 * Strips those files that start with a "."
	 */
	boolean stripInvisibles = false;
	/**
	 * Whether this CustomNameFilter was created with a suffix
	 */
	boolean hasSuffix = false;
	/**
	 * What is the regular expression with which to match files.
	 */
	private Pattern regex = null;
}
