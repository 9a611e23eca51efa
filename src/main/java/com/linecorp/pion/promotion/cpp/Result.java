/*
 * Immutable pair of a success flag and a message. The fields are public and final, and the getters
 * return the same values for callers that prefer methods.
 */
package com.linecorp.pion.promotion.cpp;

/**
 * Answer of a synchronous bridge call, read by the native caller.
 */
public class Result {
    public final boolean success;
    public final String message;

    public Result(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
