/*
 * Signals that starting the web view failed, carrying the matching
 * STATUS_ERROR_START_WEBVIEW_FAILED message and code for callbacks.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class ActivityNotFoundException extends PromotionSdkException {
    public ActivityNotFoundException() {
        super(PromotionCallbackError.STATUS_ERROR_START_WEBVIEW_FAILED.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_START_WEBVIEW_FAILED.CODE);
    }
}
