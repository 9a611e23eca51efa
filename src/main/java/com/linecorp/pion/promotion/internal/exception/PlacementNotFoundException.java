/*
 * Signals that a requested placement was not found, using the PLACEMENT_NOT_FOUND message and code
 * from PromotionCallbackError.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class PlacementNotFoundException extends PromotionSdkException {
    public PlacementNotFoundException() {
        super(PromotionCallbackError.STATUS_ERROR_PLACEMENT_NOT_FOUND.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_PLACEMENT_NOT_FOUND.CODE);
    }
}
