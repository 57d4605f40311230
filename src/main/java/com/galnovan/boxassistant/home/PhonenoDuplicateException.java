package com.galnovan.boxassistant.home;

/**
 * Thrown when the phone number is already used by another account.
 */
public class PhonenoDuplicateException extends Exception {
	public PhonenoDuplicateException() {}

	public PhonenoDuplicateException(String msg) {
		super(msg);
	}
}
