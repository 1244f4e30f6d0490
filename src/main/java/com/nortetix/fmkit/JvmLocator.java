/*
 * Prints the absolute path of the parent directory of the running JVM's java.home directory.
 */
package com.nortetix.fmkit;

import java.io.File;

public class JvmLocator {
	public static void main(String[] args) {
		File javaHomeDir = new File(System.getProperty("java.home"));
		File javaBaseDir = javaHomeDir.getParentFile();
		System.out.println(javaBaseDir.getAbsolutePath());
	}
}
