/*
 * Receives a trigger's message or its error, each as a numeric code plus message text.
 */
package com.linecorp.pion.promotion.callback;

public interface TriggerCallback {
    void onTriggerMessage(int code, String message);

    void onTriggerError(int code, String message);
}
