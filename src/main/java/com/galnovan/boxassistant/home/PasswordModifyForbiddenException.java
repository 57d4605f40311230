package com.galnovan.boxassistant.home;

/**
 * Thrown when the cloud does not allow this account's password to be changed.
 */
public class PasswordModifyForbiddenException extends Exception {
	public PasswordModifyForbiddenException() {}

	public PasswordModifyForbiddenException(String msg) {
		super(msg);
	}
}
