/*
 * Checked exception that carries a caller-supplied message together with the underlying cause, so
 * the first failure stays visible.
 */
package com.linecorp.pion.promotion.internal.exception;

/**
 * The WebUIEventHandler class named by the native side could not be found or made.
 */
public class WebUIEventProxyCreationFailException extends Exception {
    public WebUIEventProxyCreationFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
