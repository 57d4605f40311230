/*
 * Checked exception with no fields; both constructors defer to Exception, one with a message.
 */
package com.galnovan.boxassistant.home;

public class CheckCodeInvalidException extends Exception {
    public CheckCodeInvalidException() {
        super();
    }

    public CheckCodeInvalidException(String msg) {
        super(msg);
    }
}
