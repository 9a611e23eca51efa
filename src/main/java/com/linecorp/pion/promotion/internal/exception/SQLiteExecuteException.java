/*
 * Reports a database access failure with the DB-access error code; the no-argument form uses the
 * standard message, while the other replaces it with the caller's text.
 */
package com.linecorp.pion.promotion.internal.exception;

import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;

public class SQLiteExecuteException extends PromotionSdkException {
    public SQLiteExecuteException() {
        super(PromotionCallbackError.STATUS_ERROR_DB_ACCESS_FAILED.MESSAGE,
                PromotionCallbackError.STATUS_ERROR_DB_ACCESS_FAILED.CODE);
    }

    public SQLiteExecuteException(String message) {
        super(message, PromotionCallbackError.STATUS_ERROR_DB_ACCESS_FAILED.CODE);
    }
}
