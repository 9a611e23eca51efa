/*
 * Signals that the promotion server reported a failure, using the SERVER_FAILED message and code
 * from PromotionCallbackError.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class PromotionServerErrorException extends PromotionSdkException {
    public PromotionServerErrorException() {
        super(PromotionCallbackError.STATUS_ERROR_SERVER_FAILED.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_SERVER_FAILED.CODE);
    }
}
