/*
 * Checked exception with a no-argument constructor and a message constructor; it adds no state.
 */
package com.galnovan.boxassistant.home;

public class AccountDuplicateException extends Exception {
    public AccountDuplicateException() {
        super();
    }

    public AccountDuplicateException(String msg) {
        super(msg);
    }
}
