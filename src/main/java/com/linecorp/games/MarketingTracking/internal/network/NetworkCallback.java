/*
 * Generic receiver of a network request's outcome: the body typed as T on success, or the
 * exception otherwise.
 */
package com.linecorp.games.MarketingTracking.internal.network;

/**
 * Outcome of one NetworkTask, delivered on the main thread: the response body, or the error.
 */
public interface NetworkCallback<T> {
    void onError(Exception e);

    void onResult(T result);
}
