/*
 * Checked exception, with an optional message, signalling a nonexistent user.
 */
package com.galnovan.boxassistant.home;

public class UserNotExistException extends Exception {
	public UserNotExistException() {}

	public UserNotExistException(String msg) {
		super(msg);
	}
}
