/*
 * Contract for one handler of page events, each given as a name plus a data string.
 */
package com.linecorp.pion.promotion.internal.channel;

/**
 * Receives the events that the promotion page sends from its WebView.
 */
public interface WebUIEventHandler {
    void handleEvent(String event, String data);
}
