/*
 * FMException subtype that can record a file name and a script name and uses them to build
 * readable messages for two error codes.
 */
package com.nortetix.fmkit;

public class FmScriptException extends FMException {
	private String filename;
	private String scriptname;

	public FmScriptException(short errorCode) {
		super(errorCode);
	}

	public FmScriptException(short errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public FmScriptException(short errorCode, String filename, String scriptname) {
		this(errorCode);

		this.filename = filename;
		this.scriptname = scriptname;
	}

	@Override
	public String getMessage() {
		// Code 104 with a script name reports the missing script, and code 100 with a file name
		// reports the missing file. Otherwise the inherited message is kept, e.g. code 104 built
		// without names yields just "104".
		String result = super.getMessage();

		if (super.getErrorCode() == 104 && scriptname != null) {
			result = "Error 104: There is no script named '" + scriptname + "' in file '" + filename + "'";
		}
		else if (super.getErrorCode() == 100 && filename != null) {
			result = "Error 100: There is no file open named '" + filename + "'";
		}

		return result;
	}
}
