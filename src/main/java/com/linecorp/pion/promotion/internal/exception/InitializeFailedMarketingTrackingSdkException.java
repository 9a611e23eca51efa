/*
 * Signals that a third-party SDK failed to initialize; the message is only the given SDK name,
 * paired with the third-party-initialize error code.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class InitializeFailedMarketingTrackingSdkException extends PromotionSdkException {
    public InitializeFailedMarketingTrackingSdkException(String sdkName) {
        super(sdkName, PromotionCallbackError.STATUS_ERROR_THIRD_PARTY_INITIALIZE_FAILED.CODE);
    }
}
