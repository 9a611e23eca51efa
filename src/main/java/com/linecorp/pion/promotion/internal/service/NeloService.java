/*
 * Fire-and-forget error reporting. sendNeloMessage reads the phase, user key and NeloLog from
 * PromotionCache and posts them through NetworkManager. Results only reach logcat, so callers
 * never learn whether a log arrived.
 */
package com.linecorp.pion.promotion.internal.service;

import android.util.Log;

import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;
import com.linecorp.pion.promotion.internal.enumeration.LogLevel;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.util.PromotionCache;

/**
 * Sends the SDK's own error logs to the NELO collector, built on the NeloLog cached at initialize.
 */
public class NeloService {
    private static final String TAG = "PION_NeloService";

    /**
     * Created together with the class, so getInstance always returns the same object.
     */
    private static final NeloService instance = new NeloService();

    private NeloService() {
    }

    public static NeloService getInstance() {
        return instance;
    }

    /**
     * Nothing is sent before initialize has cached the NeloLog.
     */
    public void sendNeloMessage(LogLevel logLevel, String message, int code) {
        PromotionCache cache = PromotionCache.getInstance();
        NeloLog neloLog = cache.getNeloLog();
        if (neloLog == null) {
            Log.w(TAG, "not initialized, log dropped: " + message);
            return;
        }
        // The level is sent as its enum name, e.g. LogLevel.WARN becomes "WARN", and the message
        // becomes the request's body field.
        NetworkManager.getInstance().sendNeloLog(cache.getPhase(), neloLog, cache.getUserKey(), logLevel.name(), code, message,
                new NetworkManager.OnNetworkResultListener<String>() {
                    // A failed send is only logged and is not retried.
                    @Override
                    public void onFail(Exception e) {
                        Log.w(TAG, "sendNeloMessage failed: " + e);
                    }

                    @Override
                    public void onResult(String result) {
                        Log.d(TAG, "sendNeloMessage sent: " + result);
                    }
                });
    }
}
