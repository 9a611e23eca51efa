/*
 * Checked exception holding just the message given by its thrower, with no cause.
 */
package com.linecorp.pion.promotion.exception;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }
}
