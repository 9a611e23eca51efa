/*
 * Holds only the event enum: one value marks the promotion WebView being shown and the other its
 * dismissal.
 */
package com.linecorp.pion.promotion.callback;

/**
 * Events of the promotion screen that PromotionManager.doCallback reports to a trigger's callback.
 */
public interface PromotionCallback {
    enum Event {
        ON_WEBVIEW_SHOWN,
        ON_WEBVIEW_DISMISSED
    }
}
