package com.nortetix.security;

/**
 * Thrown when a server refuses the given user name and password (HTTP 401).
 */
public class LoginFailedException extends Exception {
	public LoginFailedException(String message) {
		super(message);
	}
}
