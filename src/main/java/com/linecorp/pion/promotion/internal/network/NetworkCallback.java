/*
 * Receives the outcome of background work; here it is used by ImageCachingTask downloads.
 */
package com.linecorp.pion.promotion.internal.network;

/**
 * Outcome of one background request: the decoded value, or the exception that stopped it.
 */
public interface NetworkCallback<T> {
    void onError(Exception e);

    void onResult(T result);
}
