/*
 * initialize checks its arguments and writes the app's identity, phase, versions and a prepared
 * log record into the shared tracking cache. It then fetches the advertising id asynchronously
 * before onInitialized runs. onInitialized marks the object ready under its monitor and sends any
 * deeplink held back until then. On the first launch only, it also requests the deferred deeplink
 * and stores its trackingId and trackingLinkId in the cache. Failures go through fail, which maps
 * them to an error, logs them and reports them to the callback.
 */
package com.linecorp.pion.promotion.external;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.games.MarketingTracking.data.MKTError;
import com.linecorp.games.MarketingTracking.data.MKTErrors;
import com.linecorp.games.MarketingTracking.internal.exception.NotFoundException;
import com.linecorp.games.MarketingTracking.internal.exception.ServerResponseErrorException;
import com.linecorp.games.MarketingTracking.internal.model.PendingDeeplink;
import com.linecorp.games.MarketingTracking.internal.network.NetworkManager;
import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;
import com.linecorp.games.MarketingTracking.internal.util.DeviceUtil;
import com.linecorp.games.MarketingTracking.internal.util.LGMarketingTrackingCache;
import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.model.Result;
import com.linecorp.pion.promotion.internal.util.PromotionAdvertisingId;

import org.json.JSONException;

/**
 * The promotion SDK's caller of the tracking part: stores the app's data in the tracking cache,
 * asks the tracking server for the deferred deeplink on the first launch, and acknowledges the
 * deeplinks the app sends (keeping one sent before initialize until initialize is done).
 */
public class TrackitServiceImpl implements TrackitService {
    private static final String TAG = "PION_TrackitService";

    /**
     * Both fields are process-wide singletons, so values written here are seen by every other user
     * of the cache and network manager.
     */
    private final LGMarketingTrackingCache cache = LGMarketingTrackingCache.getInstance();

    private final NetworkManager networkManager = NetworkManager.getInstance();

    /**
     * Holds at most one deeplink received before initialization: a newer one replaces an older
     * one, and onInitialized resets it after taking it. It is read and written only inside
     * synchronized (this).
     */
    private PendingDeeplink pendingDeeplink = PendingDeeplink.builder().isPending(false).build();

    /**
     * False until the advertising id has arrived. It is guarded by this together with
     * pendingDeeplink, so a deeplink is either held or sent, never lost between the two.
     */
    private boolean initialized;

    @Override
    public void initialize(final Context context, String appId, Promotion.Phase phase, String userKey, String appVersion,
                           String sdkVersion, final TrackitCallback callback) {
        // An empty appId or a null phase stops here with STATUS_INVALID_PARAMETER. Nothing is
        // cached and the ad id is never fetched, so initialized stays false and deeplinks keep
        // being held.
        if (TextUtils.isEmpty(appId) || phase == null) {
            fail(callback, MKTErrors.STATUS_INVALID_PARAMETER, null);
            return;
        }
        // The cache must be filled before the ad id request, because onInitialized and every
        // network call read the phase and ids back from it.
        cache.setAppId(context, appId);
        cache.setAppVersion(context, appVersion);
        // LGMarketingServerInfo knows the tracking hosts by the phase's name.
        cache.setPhase(phase.name());
        cache.setMKTVersion(sdkVersion);
        cache.setUserKey(userKey);
        cache.setNeloLog(NeloLog.builder()
                .appId(appId)
                .appVersion(appVersion)
                .userKey(userKey)
                .projectName(Promotion.NELO_PROJECT_NAME)
                .projectVersion(Promotion.NELO_PROJECT_VERSION)
                .logType(Promotion.NELO_LOG_TYPE)
                .platformVersion(Build.VERSION.RELEASE)
                .model(DeviceUtil.getInstance().getDeviceModel())
                .build());

        // The ad id is a parameter of every request, so the requests wait for it ("" without Play services).
        PromotionAdvertisingId.getASIdentifierAsync(context, new PromotionAdvertisingId.OnAdInfoListener<String>() {
            @Override
            public void onResult(String adId) {
                // Stored before onInitialized so the requests it starts already carry the id.
                cache.setAdid(context, adId);
                onInitialized(context, callback);
            }
        });
    }

    /**
     * Runs once the ad id is known: it publishes readiness, flushes the held deeplink, then
     * handles the first-launch deferred deeplink.
     */
    private void onInitialized(final Context context, final TrackitCallback callback) {
        Uri pending = null;
        // Taking the pending deeplink and setting initialized in one locked step stops a
        // concurrent sendTrackingDeeplink from holding a new deeplink after the flush.
        synchronized (this) {
            initialized = true;
            if (pendingDeeplink.isPending()) {
                pending = pendingDeeplink.getDeeplink();
                pendingDeeplink = PendingDeeplink.builder().isPending(false).build();
            }
        }
        // Sent outside the lock; since initialized is now true, this call goes straight to the
        // network.
        if (pending != null) {
            sendTrackingDeeplink(context, pending);
        }

        // Only the first launch of an install asks for a deferred deeplink; on later launches
        // initialize ends here without calling the callback.
        if (!cache.isFirstLaunch(context)) {
            return;
        }
        // The first-launch flag is cleared right after this request starts, not when it finishes,
        // so a failed request is not asked again on the next launch.
        networkManager.getDeferredDeeplink(context, cache.getPhase(), cache, new NetworkManager.OnNetworkResultListener<String>() {
            @Override
            public void onFail(Exception e) {
                fail(callback, errorOf(e), e);
            }

            @Override
            public void onResult(String deeplink) {
                // An empty reply counts as an invalid link, which is separate from the mapped
                // network errors in onFail.
                if (TextUtils.isEmpty(deeplink)) {
                    fail(callback, MKTErrors.STATUS_INVALID_TRACKING_LINK, null);
                    return;
                }
                Uri uri = Uri.parse(deeplink);
                String trackingId = uri.getQueryParameter("trackingId");
                String trackingLinkId = uri.getQueryParameter("trackingLinkId");
                cache.setTrackingId(trackingId);
                cache.setTrackingLinkId(trackingLinkId);
                // Success passes the whole deeplink string in the Result, not just the ids.
                if (callback != null) {
                    callback.apply(trackingId, trackingLinkId, Result.<String>success(deeplink));
                }
            }
        });
        // The deferred deeplink is asked for once per install.
        cache.setFirstLaunch(context, false);
    }

    @Override
    public void sendTrackingDeeplink(Context context, Uri deeplink) {
        // Before initialization the deeplink is only held: the caller sees no error, and the send
        // happens later from onInitialized.
        synchronized (this) {
            if (!initialized) {
                pendingDeeplink = PendingDeeplink.builder().deeplink(deeplink).isPending(true).build();
                return;
            }
        }
        networkManager.sendTrackingDeeplink(context, cache.getPhase(), cache, deeplink, new NetworkManager.OnNetworkResultListener<String>() {
            @Override
            public void onFail(Exception e) {
                // Failures here reach only the remote log, since this call has no callback.
                sendNeloLog(errorOf(e), "sendTrackingDeeplink failed: " + e.getMessage());
            }

            @Override
            public void onResult(String result) {
                Log.d(TAG, "deeplink acknowledged: " + result);
            }
        });
    }

    /**
     * 404: no link for this app; a reply without "deeplink": bad response; another HTTP error: bad
     * server; anything else (no connection, timeout): network unavailable.
     */
    static MKTError errorOf(Exception e) {
        if (e instanceof NotFoundException) {
            return MKTErrors.STATUS_TRACKING_LINK_NOT_FOUND;
        } else if (e instanceof JSONException) {
            return MKTErrors.STATUS_INVALID_TRACKING_LINK_RESPONSE;
        } else if (e instanceof ServerResponseErrorException) {
            return MKTErrors.STATUS_INVALID_SERVER;
        }
        return MKTErrors.STATUS_NETWORK_UNAVAILABLE;
    }

    private void fail(TrackitCallback callback, MKTError error, Exception e) {
        // With error message "X" and exception message "Y" this gives "X: Y". Only the logs see
        // it; the callback's Result carries just "X".
        String message = e == null ? error.getMessage() : error.getMessage() + ": " + e.getMessage();
        Log.w(TAG, message);
        // The log record is set during initialize, so a parameter failure while the cache holds no
        // record skips the remote log.
        if (cache.getNeloLog() != null) {
            sendNeloLog(error, message);
        }
        if (callback != null) {
            // Both ids are null on error; the code is the numeric value of the error's code.
            callback.apply(null, null, Result.<String>error(error.getCode().getValue(), error.getMessage()));
        }
    }

    private void sendNeloLog(MKTError error, String body) {
        // Sent at ERROR level under the cached phase and log record, with the final argument null.
        networkManager.sendNeloLog(cache.getPhase(), cache.getNeloLog(), NeloLog.Level.ERROR.name(),
                error.getCode().getValue(), body, null);
    }
}
