package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;

/**
 *  The class performs very simple operations on directories for a local file
 *  system.
 *
 */
public class DirectoryUtils {

	/**
	 *  Returns a unique path to the file described for the input path. The return
	 *  value adjusts the input path so that it doesn't already exist. If it does exist
	 *  then the method appends 1, 2, 3, etc
	 *
	 *@param  inputPath  The input path
	 *@return            A unique path
	 */
	public static String uniquePathForPath(String inputPath) {
		File theFile = new File(inputPath);
		if (!theFile.exists()) {
			return inputPath;
		}

		String parentPath = theFile.getParent();

		int indexOfSuffix = theFile.getName().indexOf('.');
		if (indexOfSuffix == -1) {
			indexOfSuffix = theFile.getName().length();
		}
		String prefix = theFile.getName().substring(0, indexOfSuffix);
		String suffix = theFile.getName().substring(indexOfSuffix);
		int increment = 0;
		do {
			inputPath = (parentPath == null ? "" : parentPath + "/") + prefix + ++increment + suffix;
			theFile = new File(inputPath);
		} while (theFile.exists());
		return inputPath;
	}


	/**
	 *  Lists the names of the entries in the given directory.
	 *
	 *@param  inputPath  The input path
	 *@return            The DirectoryContents value
	 */
	public static String[] directoryContents(String inputPath) {
		File theFile = new File(inputPath);
		return theFile.list();
	}


	/**
	 *  Lists the files beneath the first parameter, descending into subdirectories.
	 *
	 *@param  whichFolder  The folder to list
	 *@param  filter       Which files to include; null includes all
	 *@return              The matching files
	 */
	public static File[] listRecursive(File whichFolder, FileFilter filter) {
		LinkedList<File> result = new LinkedList<File>();
		listRecursive(whichFolder, filter, result);
		return result.toArray(new File[result.size()]);
	}


	private static void listRecursive(File whichFolder, FileFilter filter, LinkedList<File> result) {
		File[] items = whichFolder.listFiles();
		if (items == null) {
			return;
		}

		for (File item : items) {
			if (item.isDirectory()) {
				listRecursive(item, filter, result);
			} else if (filter == null || filter.accept(item)) {
				result.add(item);
			}
		}
	}

}
