package com.nortetix.shared;

import java.io.IOException;

/**
 * Exception type representing a failure to launch an IEProcess.
 */
public class IEProcessLaunchException extends IOException {

	public IEProcessLaunchException(String message) {
		super(message);
	}
}
