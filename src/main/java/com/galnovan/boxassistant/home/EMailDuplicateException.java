/*
 * Checked exception that only forwards an optional message to Exception and adds nothing more.
 */
package com.galnovan.boxassistant.home;

public class EMailDuplicateException extends Exception {

    public EMailDuplicateException() {
        super();
    }

    public EMailDuplicateException(String msg) {
        super(msg);
    }
}
