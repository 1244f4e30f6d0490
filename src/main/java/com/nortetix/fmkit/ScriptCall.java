package com.nortetix.fmkit;

/**
 * Represents a call to a script in a FileMaker file, with an optional
 * parameter.
 */
public class ScriptCall {
	private String filename;
	private String scriptName;
	private String params;
	@SuppressWarnings("unused")
	private int scriptControl = 3;
	private FMException executionException;
	private Object userInfo;
	
	public ScriptCall(String filename, String scriptName, String params) {
		if (filename == null) {
			throw new IllegalArgumentException("filename must not be null.");
		}
		if (scriptName == null) {
			throw new IllegalArgumentException("scriptName must not be null.");
		}
		this.filename = filename;
		this.scriptName = scriptName;
		this.params = params;
	}
	
	public FMException getExecutionException() {
		return executionException;
	}
	
	void setExecutionException(FMException executionException) {
		this.executionException = executionException;
	}

	public String getFilename() {
		return filename;
	}

	public String getScriptName() {
		return scriptName;
	}

	public String getParams() {
		return params;
	}

	/**
	 * Returns any user information set using setUserInfo()
	 */
	public synchronized Object getUserInfo() {
		return userInfo;
	}
	
	/**
	 * Associates user information with this script call for use by the caller.
	 */
	public synchronized void setUserInfo(Object userInfo) {
		this.userInfo = userInfo;
	}
	
	public int getScriptControl() {
		return scriptControl;
	}

	public void setScriptControl(int scriptControl) {
		this.scriptControl = scriptControl;
	}
	
	@Override
	public String toString() {
		return "script '" + scriptName + "' in file '" + filename
				+ "' with parameter '" + params + "'";
	}
}
