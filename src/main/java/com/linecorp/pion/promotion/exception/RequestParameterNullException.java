/*
 * Checked exception carrying only the message text its thrower passes in.
 */
package com.linecorp.pion.promotion.exception;

public class RequestParameterNullException extends Exception {
    public RequestParameterNullException(String message) {
        super(message);
    }
}
