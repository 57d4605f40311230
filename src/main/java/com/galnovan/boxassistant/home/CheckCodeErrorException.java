/*
 * Checked exception that only passes an optional message to Exception and adds no fields.
 */
package com.galnovan.boxassistant.home;

public class CheckCodeErrorException extends Exception {
    public CheckCodeErrorException() {
        super();
    }

    public CheckCodeErrorException(String msg) {
        super(msg);
    }

}
