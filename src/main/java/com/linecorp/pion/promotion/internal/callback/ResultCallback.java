/*
 * Receives one Result of type T when an asynchronous operation finishes.
 */
package com.linecorp.pion.promotion.internal.callback;

import com.linecorp.pion.promotion.internal.model.Result;

public interface ResultCallback<T> {
    void callback(Result<T> result);
}
