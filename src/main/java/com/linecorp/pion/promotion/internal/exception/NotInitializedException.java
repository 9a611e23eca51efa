/*
 * Reports use before initialization, appending the SDK name in parentheses to the standard
 * message, e.g. "<standard message> (name)", with the matching code.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class NotInitializedException extends PromotionSdkException {
    public NotInitializedException(String sdkName) {
        super(String.format("%s (%s)", PromotionCallbackError.STATUS_ERROR_NOT_INITIALIZED_EXCEPTION.MESSAGE, sdkName),
                PromotionCallbackError.STATUS_ERROR_NOT_INITIALIZED_EXCEPTION.CODE);
    }
}
