/*
 * Adapts a JarFile to Closeable and logs the jar's name at info level before closing it. hashCode
 * and equals are delegated to the wrapped JarFile, so two wrappers around equal JarFile objects
 * act as the same key in hash-based collections.
 */
package com.nortetix.fmkit;

import java.io.Closeable;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Wraps a JarFile so that it can be closed and compared through the wrapper.
 */
public class CloseableJarFileWrapper implements Closeable {
	public static final Logger log = Logger.getLogger(CloseableJarFileWrapper.class.getName());

	private final JarFile jarFile;

	public JarFile getJarFile() {
		return jarFile;
	}

	public CloseableJarFileWrapper(JarFile jarFile) throws IOException {
		this.jarFile = jarFile;
	}

	public void close() throws IOException {
		log.info("Closing jar file named " + jarFile.getName());
		jarFile.close();
	}

	public int hashCode() {
		return jarFile.hashCode();
	}

	public boolean equals(Object obj) {
		// Equality needs the other object to be a wrapper and compares the two wrapped JarFile
		// objects with JarFile.equals.
		return obj instanceof CloseableJarFileWrapper && jarFile != null && jarFile.equals(((CloseableJarFileWrapper) obj).getJarFile());
	}
}
