package com.nortetix.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	/**
	 * Extracts all entries of the zip stream below the destination directory.
	 * @param zipStream the zip to read
	 * @param destinationDirectory the directory to extract into
	 * @throws IOException if an entry can't be read or written, or points outside the destination directory
	 * @return the top-level files in the zip, if any
	 */
	public File[] extractZip(ZipInputStream zipStream, File destinationDirectory) throws IOException {
		List<File> result = new LinkedList<File>();
		String destinationPath = destinationDirectory.getCanonicalPath() + File.separator;
		ZipEntry eachEntry;
		while((eachEntry = zipStream.getNextEntry()) != null) {
			File theFile = new File(destinationDirectory, eachEntry.getName());
			// reject entries that would be written outside the destination directory
			if(!(theFile.getCanonicalPath() + File.separator).startsWith(destinationPath)) {
				throw new IOException("Zip entry is outside of the destination directory: " + eachEntry.getName());
			}
			if(eachEntry.isDirectory()) {
				theFile.mkdirs();
			}
			else{
				theFile.getParentFile().mkdirs(); // create parent dirs as necessary
				FileOutputStream out = new FileOutputStream(theFile);
				try {
					IOUtils.writeInputToOutput(zipStream, out, 8192);
				} finally {
					out.close();
				}
			}
			if(theFile.getParentFile().equals(destinationDirectory)) {
				result.add(theFile);
			}
		}
		return result.toArray(new File[result.size()]);
	}
}
