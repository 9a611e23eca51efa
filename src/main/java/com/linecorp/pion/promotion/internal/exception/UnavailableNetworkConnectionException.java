/*
 * Signals that no network connection is available, carrying the UNAVAILABLE_NETWORK_CONNECTION
 * message and code from PromotionCallbackError.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class UnavailableNetworkConnectionException extends PromotionSdkException {
    public UnavailableNetworkConnectionException() {
        super(PromotionCallbackError.STATUS_ERROR_UNAVAILABLE_NETWORK_CONNECTION.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_UNAVAILABLE_NETWORK_CONNECTION.CODE);
    }
}
