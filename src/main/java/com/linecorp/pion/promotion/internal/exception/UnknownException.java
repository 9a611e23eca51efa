/*
 * Wraps any exception as the cause under the unknown-exception message and code.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class UnknownException extends PromotionSdkException {
    public UnknownException(Exception e) {
        super(PromotionCallbackError.STATUS_ERROR_UNKNOWN_EXCEPTION.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_UNKNOWN_EXCEPTION.CODE, e);
    }

    @Override
    public String getMessage() {
        // Appends the cause's own message, e.g. "<standard message>, cause: timeout"; with no
        // cause the suffix is empty, and a cause without a message prints "null".
        String throwableMessage = getCause() != null ? getCause().getMessage() : "";
        return String.format("%s, cause: %s", super.getMessage(), throwableMessage);
    }
}
