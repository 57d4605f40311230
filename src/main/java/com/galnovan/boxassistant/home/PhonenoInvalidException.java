package com.galnovan.boxassistant.home;

/**
 * Thrown when the cloud refuses the phone number as invalid.
 */
public class PhonenoInvalidException extends Exception {
	public PhonenoInvalidException() {}

	public PhonenoInvalidException(String msg) {
		super(msg);
	}
}
