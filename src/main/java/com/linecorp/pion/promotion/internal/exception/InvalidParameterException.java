/*
 * Reports invalid parameters, appending the caller's detail in parentheses to the standard
 * message, e.g. "<standard message> (url is empty)", with the matching code.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class InvalidParameterException extends PromotionSdkException {
    public InvalidParameterException(String message) {
        super(String.format("%s (%s)", PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS.MESSAGE, message),
                PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS.CODE);
    }
}
