/*
 * Receives the server's PromotionStatus on success, or a numeric error code and message on
 * failure.
 */
package com.linecorp.pion.promotion.callback;

import com.linecorp.pion.promotion.data.PromotionStatus;

public interface PromotionStatusCallback {
    void onSuccess(PromotionStatus promotionStatus);

    void onError(int code, String message);
}
