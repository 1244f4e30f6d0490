package com.nortetix.fm;

import com.nortetix.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class FMFileUtils {

	private static String bootVolumeName = null;
	private static final Logger log = Logger.getLogger(FMFileUtils.class.getName());
	private static final String VOLUMES = "/Volumes";
	private static final String FILEWIN = "filewin:/";
	private static final String FILEMAC = "filemac:";
	
	public static String convertToFileMaker(String file) {
		return convertToFileMaker(new File(file));
	}
	
	public static String convertToFileMaker(File file) {
		return convertToFileMaker(file, false);
	}
	
	public static String convertToFileMaker(File file, boolean fullyQualified) {
		return convertToFileMaker(file, fullyQualified, false);
	}
	
	public static String convertToFileMaker(File file, boolean fullyQualified, boolean caseInsensitive) {
		StringBuilder result = new StringBuilder();
		if (Platform.isMac()) {
			if (fullyQualified) result.append(FILEMAC);
			if (file.getAbsolutePath().startsWith(VOLUMES)) {
				result.append(file.getAbsolutePath().substring(VOLUMES.length()));
			} else {
                result.append("/").append(getBootVolumeName());
                result.append(file.getAbsolutePath());
			}
		} else {
			// the leading slash of the path is appended separately below
			if (fullyQualified) result.append("filewin:");
			result.append("/").append(file.getAbsolutePath().replace('\\', '/'));
		}

		if (file.isDirectory() && !result.substring(result.length()-1).equals("/")) {
			result.append("/");
		} else if (caseInsensitive) {
			// replace last filepart with lowercase version
			int index = result.lastIndexOf(file.getName());
			if (index != -1) {
				result.replace(index, index+file.getName().length(), file.getName().toLowerCase());
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Convert a file maker path (e.g. 'filemac:Macintosh HD#/Users/' or
	 * 'filewin:/C#/Users/' to a java.io.File object
	 * @param filemakerPath the path as typed into dialog boxes in filemaker, or presented by fmescape() to plugins.
	 * @return the path as a File class
	 */
	public static File convertFromFileMaker(String filemakerPath) {
		if (filemakerPath.startsWith(FILEMAC)) {
			// Mac case: "Macintosh HD#/Users"
			return new File(VOLUMES, filemakerPath.substring(FILEMAC.length()));
		} else if (filemakerPath.startsWith(FILEWIN)) {
			// Windows case: "C#/users"
			return new File(filemakerPath.substring(FILEWIN.length()).replace('/', '\\'));
		} else {
            throw new IllegalArgumentException("Unknown file protocol: " + filemakerPath);
        }
	}
	
	/**
	 * Get the boot volume name. 
	 * TODO: Figure out if we still need this.
	 */
	public static String getBootVolumeName() {
		try {
			if (bootVolumeName == null) {
				log.info("Getting boot volume name...");
				if (Platform.isMac()) {
					String[] cmd = {"/bin/ls","-l","/Volumes"};
					Process process = Runtime.getRuntime().exec(cmd);
					InputStream stream = process.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
					String eachLine;
					while((eachLine = reader.readLine()) != null) {
						if (eachLine.endsWith(" -> /")) {
							StringTokenizer st = new StringTokenizer(eachLine);
							for (int n = 0; n < 8; n++) {
								st.nextToken();
							}
							String temp = st.nextToken("");
							bootVolumeName = temp.substring(1, temp.length() - 5);
							break;
						}
					}
					if (bootVolumeName == null) {
						throw new RuntimeException("Couldn't determine boot volume name from ls output");
					}
				} else {
					bootVolumeName = "C:";
				}
				log.info("Boot volume name is " + bootVolumeName);
			}
			return bootVolumeName;
		} catch (Exception e) {
			throw new RuntimeException("Couldn't get boot volume name", e);
		}
	}
}
