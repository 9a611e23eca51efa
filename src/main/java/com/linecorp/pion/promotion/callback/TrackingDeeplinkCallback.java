/*
 * Receives a tracking deeplink as a string, or a numeric error code and message when none arrives.
 */
package com.linecorp.pion.promotion.callback;

public interface TrackingDeeplinkCallback {
    void onDeeplinkReceived(String deeplink);

    void onDeeplinkError(int code, String message);
}
