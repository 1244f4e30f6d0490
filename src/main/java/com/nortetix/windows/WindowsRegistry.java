package com.nortetix.windows;

import com.nortetix.io.ProcessUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Windows registry through the <code>reg</code> command.
 */
public class WindowsRegistry {

	/**
	 * Runs <code>reg query "key" /v valueName</code> and returns the value's data.
	 *
	 * @throws com.nortetix.io.ProcessExecutionException if reg fails; for a missing key or value its message is
	 *                                                   reg's "ERROR: The system was unable to find the specified registry key or value."
	 * @throws Exception                                 "Could not find registry entry ..." if reg prints no line for the value
	 */
	public static String readRegistry(String key, String valueName) throws Exception {
		byte[] output = ProcessUtils.doShellCommand(new String[] { "reg", "query", key, "/v", valueName }, null, null);
		// Value lines look like "    InstallLocation    REG_SZ    C:\Program Files\FileMaker\FileMaker Server\"
		Pattern valueLine = Pattern.compile("^\\s*" + Pattern.quote(valueName) + "\\s+REG_\\w+\\s+(.*?)\\s*$",
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = valueLine.matcher(new String(output));
		if (!matcher.find()) {
			throw new Exception("Could not find registry entry " + valueName + " in " + key);
		}
		return matcher.group(1);
	}
}
