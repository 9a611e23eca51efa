/*
 * Contract for the promotion jobs: initialize must succeed before the status, trigger and token
 * calls are accepted, and isInitialized reports whether it has. Asynchronous jobs report through a
 * ResultCallback; sendTrackingToken has none and only logs.
 */
package com.linecorp.pion.promotion.internal.service;

import android.content.Context;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.internal.callback.ResultCallback;
import com.linecorp.pion.promotion.internal.util.AsyncExecutor;
import com.linecorp.pion.promotion.internal.util.Promise;

public interface PromotionService {
    /**
     * promiseConsumer runs as an extra step after the advertising id and server lookup and before
     * success is reported, so its failure also fails initialization.
     */
    void initialize(AsyncExecutor executor, Context context, String appId, String appVersion, String userKey,
                    Promotion.Phase phase, Promise.PromiseConsumer<Void> promiseConsumer, ResultCallback<Void> resultCallback);

    boolean isInitialized();

    void getPromotionStatus(AsyncExecutor executor, Context context, String appId, String userKey,
                            ResultCallback<PromotionStatus> resultCallback);

    void triggerChannel(AsyncExecutor executor, Context context, String channelId, String triggerType,
                        ResultCallback<Void> resultCallback);

    void sendTrackingToken(Context context, String trackingToken);
}
