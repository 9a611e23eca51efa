/*
 * Checked exception whose message is always the fixed text "Network connection failed", so callers
 * learn nothing more from it.
 */
package com.linecorp.games.MarketingTracking.internal.exception;

/**
 * The server answered with a status that is neither 200 nor an HTTP error.
 */
public class NetworkConnectionException extends Exception {
    public NetworkConnectionException() {
        super("Network connection failed");
    }
}
