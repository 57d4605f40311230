/*
 * Checked exception, with an optional message, for an invalid username or password.
 */
package com.galnovan.boxassistant.home;

public class UsernameOrPasswordInvalidException extends Exception {
	public UsernameOrPasswordInvalidException() {}

	public UsernameOrPasswordInvalidException(String msg) {
		super(msg);
	}
}
