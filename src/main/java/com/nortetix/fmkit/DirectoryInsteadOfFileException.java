/*
 * Reports that a path which should name a regular file names a directory, keeping that path.
 */
package com.nortetix.fmkit;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Being a FileNotFoundException, handlers for missing files also catch it.
 */
public final class DirectoryInsteadOfFileException extends FileNotFoundException {
	private final File file;

	public DirectoryInsteadOfFileException(File file) {
		super(file + " is a directory");
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
