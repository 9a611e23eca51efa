/*
 * Checked exception with a fixed message for a null or empty url.
 */
package com.linecorp.pion.promotion.internal.exception;

public class UrlNullEmptyException extends Exception {
    public UrlNullEmptyException() {
        super("url is null or empty");
    }
}
