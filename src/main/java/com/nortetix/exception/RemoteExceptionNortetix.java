/*
 * Remote exception whose message leaves out any cause's text.
 */
package com.nortetix.exception;

import java.rmi.RemoteException;

public class RemoteExceptionNortetix extends RemoteException {

	private String message;

	public RemoteExceptionNortetix() {
	}

	public RemoteExceptionNortetix(String s) {
		super(s);
		message = s;
	}

	public RemoteExceptionNortetix(String s, Throwable cause) {
		super(s, cause);
		message = s;
	}

	@Override
	public String getMessage() {
		// RemoteException's own message appends the cause's detail; the field is null only after
		// the no-argument constructor.
		return message == null ? super.getMessage() : message;
	}
}
