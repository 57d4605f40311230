package com.galnovan.boxassistant.home;

/**
 * Thrown when the account exists but has not been activated.
 */
public class NotActivateException extends Exception {
	public NotActivateException() {}

	public NotActivateException(String msg) {
		super(msg);
	}
}
