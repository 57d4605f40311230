/*
 * Checked exception, with an optional message, for a password judged too weak.
 */
package com.galnovan.boxassistant.home;

public class WeakPasswdException extends Exception {
	public WeakPasswdException() {}
	public WeakPasswdException(String msg) {
		super(msg);
	}
}
