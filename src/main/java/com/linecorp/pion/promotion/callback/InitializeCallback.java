/*
 * Receives either a success signal from initialization or the numeric code and message of its
 * failure.
 */
package com.linecorp.pion.promotion.callback;

public interface InitializeCallback {
    void onInitializeSuccess();

    void onInitializeError(int code, String message);
}
