/*
 * Declares two calls on the tracking part. initialize takes the app identity, phase, user key and
 * versions and reports through TrackitCallback; sendTrackingDeeplink hands a received deeplink Uri
 * on.
 */
package com.linecorp.pion.promotion.external;

import android.content.Context;
import android.net.Uri;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.model.Result;

/**
 * The tracking part (deferred deeplinks and deeplink acks) as the promotion SDK uses it.
 */
public interface TrackitService {
    void initialize(Context context, String appId, Promotion.Phase phase, String userKey, String appVersion,
                    String sdkVersion, TrackitCallback callback);

    void sendTrackingDeeplink(Context context, Uri deeplink);

    interface TrackitCallback {
        /**
         * Receives the tracking and tracking-link ids together with a Result; in
         * TrackitServiceImpl an error Result always comes with both ids null.
         */
        void apply(String trackingId, String trackingLinkId, Result<String> result);
    }
}
