/*
 * Checked exception with the fixed message "Not found" and no cause attached.
 */
package com.linecorp.games.MarketingTracking.internal.exception;

/**
 * The server answered 404.
 */
public class NotFoundException extends Exception {
    public NotFoundException() {
        super("Not found");
    }
}
