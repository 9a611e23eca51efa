/*
 * Immutable outcome record built through three factories. Lombok adds the getters, toString and an
 * all-field constructor whose parameters follow the field order.
 */
package com.linecorp.pion.promotion.internal.model;

import com.linecorp.pion.promotion.internal.exception.PromotionSdkException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of one SDK job: success with its value (and, for messages, a code), or an error code
 * and message.
 */
@Getter
@ToString
@AllArgsConstructor
public class Result<T> {
    private final Boolean success;
    private final Integer code;
    private final String message;
    private final T param;

    public static <T> Result<T> success(T param) {
        // Code 0 marks a plain success that carries a value.
        return new Result<>(true, 0, null, param);
    }

    public static <T> Result<T> message(int code, String message) {
        // Still counts as success but carries no value; the code and message describe an event
        // instead.
        return new Result<>(true, code, message, null);
    }

    public static <T> Result<T> error(int code, String message) {
        return new Result<>(false, code, message, null);
    }

    public static <T> Result<T> error(PromotionSdkException e) {
        // Keeps the SDK exception's own code and message.
        return error(e.getCode(), e.getMessage());
    }
}
