/*
 * Base of the SDK's unchecked exceptions, pairing a message with a numeric error code that callers
 * read through getCode.
 */
package com.linecorp.pion.promotion.internal.exception;

public abstract class PromotionSdkException extends RuntimeException {
    /**
     * Kept in a field rather than passed to RuntimeException, so getMessage returns it unchanged;
     * the three-argument constructor hands only the cause to the superclass.
     */
    private final String message;
    private final Integer code;

    public PromotionSdkException(String message, Integer code) {
        this.message = message;
        this.code = code;
    }

    public PromotionSdkException(String message, Integer code, Throwable th) {
        super(th);
        this.message = message;
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
