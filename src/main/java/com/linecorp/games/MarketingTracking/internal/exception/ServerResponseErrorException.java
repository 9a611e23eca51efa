/*
 * Checked exception that carries only the message its thrower passes in, with no status code
 * field.
 */
package com.linecorp.games.MarketingTracking.internal.exception;

/**
 * The server answered with a 4xx (other than 404) or 5xx status.
 */
public class ServerResponseErrorException extends Exception {
    public ServerResponseErrorException(String message) {
        super(message);
    }
}
