package com.galnovan.boxassistant.home;

/**
 * Thrown when the account has no phone number to send the check code to.
 */
public class PhonenoEmptyException extends Exception {
	public PhonenoEmptyException() {}

	public PhonenoEmptyException(String msg) {
		super(msg);
	}
}
