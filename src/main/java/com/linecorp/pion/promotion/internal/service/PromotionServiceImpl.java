/*
 * Implements the promotion jobs as Promise chains on the caller's AsyncExecutor. initialize checks
 * its arguments and reads the advertising id. When PromotionVipSelector finds the server-selection
 * cache stale, it refreshes it, then runs the caller's extra step and only then sets the flag that
 * the other jobs check. triggerChannel fetches templates for a channel and trigger, has
 * WebViewService save them and pick the ones to show, then queues one PromotionActivity per
 * template from the main thread. Failures become PromotionSdkException error Results on the
 * caller's ResultCallback, except in sendTrackingToken, which only logs.
 */
package com.linecorp.pion.promotion.internal.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.internal.callback.ResultCallback;
import com.linecorp.pion.promotion.internal.data.DeviceUtil;
import com.linecorp.pion.promotion.internal.exception.ActivityNotFoundException;
import com.linecorp.pion.promotion.internal.exception.InvalidParameterException;
import com.linecorp.pion.promotion.internal.exception.NotInitializedException;
import com.linecorp.pion.promotion.internal.exception.PromotionSdkException;
import com.linecorp.pion.promotion.internal.exception.SQLiteExecuteException;
import com.linecorp.pion.promotion.internal.exception.UnknownException;
import com.linecorp.pion.promotion.internal.model.Result;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.util.AsyncExecutor;
import com.linecorp.pion.promotion.internal.util.Promise;
import com.linecorp.pion.promotion.internal.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.internal.util.PromotionCache;
import com.linecorp.pion.promotion.internal.util.Validator;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.ui.PromotionActivity;
import com.linecorp.pion.promotion.util.PromotionVipSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the promotion jobs as Promise chains on the caller's AsyncExecutor, against the services
 * and network wired by init.
 */
public class PromotionServiceImpl implements PromotionService {
    private static final String TAG = "PION_PromotionService";

    /**
     * Built together with the class; init must wire the collaborators before any job runs, because
     * every job reads these fields.
     */
    private static final PromotionServiceImpl instance = new PromotionServiceImpl();

    /**
     * Set once by init; these fields are not final because the singleton exists before its
     * dependencies do.
     */
    private MetadataService metadataService;
    private WebViewService webViewService;
    private AdvertisingServiceImpl advertisingService;
    private PromotionCache promotionCache;
    private NetworkManager networkManager;
    private DeviceUtil deviceUtil;

    /**
     * volatile because initialize sets it on the executor's thread while other jobs read it from
     * their callers' threads. It is never set back to false, so a later failed initialize leaves
     * an earlier success in place.
     */
    private volatile boolean initialized = false;

    private PromotionServiceImpl() {
    }

    public static PromotionService getInstance() {
        return instance;
    }

    /**
     * Only stores the references and does no work; it must run before initialize or any other job.
     */
    public void init(MetadataService metadataService, WebViewService webViewService, AdvertisingServiceImpl advertisingService,
                     PromotionCache promotionCache, NetworkManager networkManager, DeviceUtil deviceUtil) {
        this.metadataService = metadataService;
        this.webViewService = webViewService;
        this.advertisingService = advertisingService;
        this.promotionCache = promotionCache;
        this.networkManager = networkManager;
        this.deviceUtil = deviceUtil;
    }

    /**
     * Any exception that is not an SDK error becomes UnknownException.
     */
    static PromotionSdkException toSdkException(Exception e) {
        // e.g. a JSONException from a parser becomes an UnknownException wrapping it, while an SDK
        // exception keeps its own code and message.
        return e instanceof PromotionSdkException ? (PromotionSdkException) e : new UnknownException(e);
    }

    @Override
    public void initialize(AsyncExecutor executor, final Context context, final String appId, final String appVersion,
                           final String userKey, final Promotion.Phase phase, Promise.PromiseConsumer<Void> promiseConsumer,
                           final ResultCallback<Void> resultCallback) {
        // Steps run in order. A PromiseConsumer step fails by throwing, while a PromiseHandler
        // step must call resolve or error on its controller and passes any earlier error on
        // itself, so that error reaches the final step.
        Promise.getPromise(executor)
                .then(new Promise.PromiseConsumer<Void>() {
                    @Override
                    public void apply(Void param) {
                        // Returns the name of a null or empty argument, e.g. "userKey" for an
                        // empty userKey, or null when every argument is present.
                        String emptyKey = Validator.includeNullObjectOrEmptyStringKeysAndObjects(
                                "appId", appId, "appVersion", appVersion, "userKey", userKey, "phase", phase);
                        if (emptyKey != null) {
                            throw new InvalidParameterException(emptyKey + " is null or empty");
                        }
                    }
                })
                .then(new Promise.PromiseHandler<Void, String>() {
                    @Override
                    public void apply(final Promise.PromiseController<Void, String> controller, Exception prevError) {
                        if (prevError != null) {
                            controller.error(prevError);
                            return;
                        }
                        // The id is stored in PromotionCache before resolving, because showScreens
                        // and sendTrackingToken read it from the cache rather than from the chain.
                        advertisingService.getAdvertisingId(context, new PromotionAdvertisingId.OnAdInfoListener<String>() {
                            @Override
                            public void onResult(String adId) {
                                promotionCache.setAdid(context, adId);
                                controller.resolve(adId);
                            }
                        });
                    }
                })
                .then(new Promise.PromiseHandler<String, Void>() {
                    @Override
                    public void apply(final Promise.PromiseController<String, Void> controller, Exception prevError) {
                        // Passing the earlier error on keeps a validation failure from reaching
                        // the network.
                        if (prevError != null) {
                            controller.error(prevError);
                            return;
                        }
                        // While the cache is fresh there is no network call, and the domain and
                        // region from the earlier answer stay in use.
                        if (!PromotionVipSelector.getInstance().needUpdateVipSelectorCache(context, phase)) {
                            controller.resolve();
                            return;
                        }
                        networkManager.getVipDomain(context, phase, vipSelectorParameter(context, appId, appVersion),
                                new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        // Any network or parse error fails initialization without
                                        // touching the cache, and initialized keeps its old value.
                                        controller.error(e);
                                    }

                                    @Override
                                    public void onResult(VipSelectorMsg result) {
                                        // The region picks this device's domain from the promotion
                                        // map; a region missing from the map stores a null domain.
                                        String region = result.getData().getRegion();
                                        promotionCache.setPromotionDomain(context, (String) result.getPromotion().get(region), phase);
                                        promotionCache.setGeoCountryCode(context, result.getData().getGeoCountry(), phase);
                                        promotionCache.setVipRegion(context, region, phase);
                                        // Without a ttl in the answer, whatever TTL was stored
                                        // before is left as it is.
                                        if (result.getData().getTtl() != null) {
                                            promotionCache.setCacheTTL(context, result.getData().getTtl(), phase);
                                        }
                                        // The time is stored in whole seconds, e.g. 12,345 ms
                                        // gives 12.
                                        promotionCache.setVipResponseTime(context, System.currentTimeMillis() / 1000L, phase);
                                        controller.resolve();
                                    }
                                });
                    }
                })
                .then(promiseConsumer)
                .then(new Promise.PromiseHandler<Void, Void>() {
                    @Override
                    public void apply(Promise.PromiseController<Void, Void> controller, Exception prevError) {
                        if (prevError != null) {
                            Log.w(TAG, "initialize failed: " + prevError);
                            // Logged and reported as an error Result; initialized is left
                            // unchanged.
                            resultCallback.callback(Result.<Void>error(toSdkException(prevError)));
                            return;
                        }
                        // Reached only after every earlier step has succeeded, including the
                        // caller's promiseConsumer.
                        initialized = true;
                        resultCallback.callback(Result.<Void>success(null));
                    }
                })
                .executeAsync();
    }

    /**
     * This identity goes to the VIP selector; the user is sent as a hash from PromotionCache, not
     * as the raw user key.
     */
    private VipSelectorParameter vipSelectorParameter(Context context, String appId, String appVersion) {
        return VipSelectorParameter.builder()
                .osType(promotionCache.getOsType())
                .device(deviceUtil.getDeviceModel())
                .market(promotionCache.getMarket())
                .module(Promotion.PROMOTION)
                .moduleVersion(Promotion.SDK_VERSION)
                .mc(deviceUtil.getMc(context))
                .appId(appId)
                .appVersion(appVersion)
                .platformVersion(Promotion.ANDROID_PLATFORM_VERSION)
                .lang(deviceUtil.getLocaleLang())
                .country(deviceUtil.getCountryCode(context))
                .userHash(promotionCache.getUserKeyHash(context))
                .build();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void getPromotionStatus(AsyncExecutor executor, final Context context, final String appId, final String userKey,
                                   final ResultCallback<PromotionStatus> resultCallback) {
        Promise.getPromise(executor)
                .then(new Promise.PromiseHandler<Void, PromotionStatus>() {
                    @Override
                    public void apply(final Promise.PromiseController<Void, PromotionStatus> controller, Exception prevError) {
                        // Checked inside the chain, so a call before initialization is reported
                        // through the final step on the executor. triggerChannel instead reports
                        // it at once on the caller's thread.
                        if (!initialized) {
                            throw new NotInitializedException(Promotion.PROMOTION);
                        }
                        String emptyKey = Validator.includeNullObjectOrEmptyStringKeysAndObjects("appId", appId, "userKey", userKey);
                        if (emptyKey != null) {
                            throw new InvalidParameterException(emptyKey + " is null or empty");
                        }
                        // Uses the phase cached at initialize but the appId and userKey passed in,
                        // which need not match the initialized ones.
                        networkManager.getPromotionStatus(context, promotionCache.getPhase(), appId, userKey,
                                new NetworkManager.OnNetworkResultListener<PromotionStatus>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        controller.error(e);
                                    }

                                    @Override
                                    public void onResult(PromotionStatus result) {
                                        controller.resolve(result);
                                    }
                                });
                    }
                })
                .then(new Promise.PromiseHandler<PromotionStatus, Void>() {
                    @Override
                    public void apply(Promise.PromiseController<PromotionStatus, Void> controller, Exception prevError) {
                        if (prevError != null) {
                            resultCallback.callback(Result.<PromotionStatus>error(toSdkException(prevError)));
                            return;
                        }
                        // getPrevReturnValue holds the status that the previous step resolved
                        // with.
                        resultCallback.callback(Result.success(controller.getPrevReturnValue()));
                    }
                })
                .executeAsync();
    }

    @Override
    public void triggerChannel(AsyncExecutor executor, final Context context, final String channelId, final String triggerType,
                               final ResultCallback<Void> resultCallback) {
        // Checked before the chain, so this error callback runs synchronously on the caller's
        // thread.
        if (!initialized) {
            resultCallback.callback(Result.<Void>error(new NotInitializedException(Promotion.PROMOTION)));
            return;
        }
        Promise.getPromise(executor)
                .then(new Promise.PromiseHandler<Void, List<Template>>() {
                    @Override
                    public void apply(final Promise.PromiseController<Void, List<Template>> controller, Exception prevError) {
                        String emptyKey = Validator.includeNullObjectOrEmptyStringKeysAndObjects("channelId", channelId, "triggerType", triggerType);
                        if (emptyKey != null) {
                            throw new InvalidParameterException(emptyKey + " is null or empty");
                        }
                        // Only channelId and triggerType come from the caller; the app id, user
                        // key and phase come from PromotionCache.
                        networkManager.getTriggers(context, promotionCache.getPhase(), promotionCache.getAppId(context),
                                promotionCache.getUserKey(), channelId, triggerType,
                                new NetworkManager.OnNetworkResultListener<List<Template>>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        controller.error(e);
                                    }

                                    @Override
                                    public void onResult(List<Template> result) {
                                        controller.resolve(result);
                                    }
                                });
                    }
                })
                .then(new Promise.PromiseHandler<List<Template>, Void>() {
                    @Override
                    public void apply(Promise.PromiseController<List<Template>, Void> controller, Exception prevError) {
                        if (prevError != null) {
                            resultCallback.callback(Result.<Void>error(toSdkException(prevError)));
                            return;
                        }
                        final List<Template> templates;
                        try {
                            // The fetched templates go to WebViewService with their trigger type;
                            // it stores them and returns those to show. A database failure becomes
                            // SQLiteExecuteException with the same message.
                            templates = webViewService.saveAndSelectShowable(triggerType, controller.getPrevReturnValue());
                        } catch (DBException e) {
                            resultCallback.callback(Result.<Void>error(new SQLiteExecuteException(e.getMessage())));
                            return;
                        }
                        // When nothing is left to show, including after an empty server answer,
                        // the caller gets the trigger-not-found error instead of success.
                        if (templates.isEmpty()) {
                            resultCallback.callback(Result.<Void>error(PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND.CODE,
                                    PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND.MESSAGE));
                            return;
                        }
                        // Activities are started from the main thread, while this step runs on the
                        // executor's thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // From here on, results reach the caller only through the
                                // TriggerCallback registered in showScreens; the chain itself
                                // reports no success.
                                showScreens(context, triggerType, templates, resultCallback);
                            }
                        });
                    }
                })
                .executeAsync();
    }

    /**
     * Queues one promotion screen per template (the first shown first) and shows them one after
     * another; the screens report shown (1001) and dismissed (1002) through the trigger callback.
     * Runs on the main thread.
     */
    private void showScreens(final Context context, String triggerType, List<Template> templates,
                             final ResultCallback<Void> resultCallback) {
        // All screens queued for this trigger share one callback id, so every one of them reports
        // through the same ResultCallback.
        final int callbackId = TriggerCallbackManager.getInstance().put(
                new TriggerCallback() {
                    @Override
                    public void onTriggerMessage(int code, String message) {
                        // Screen events become success Results with a code and no value.
                        resultCallback.callback(Result.<Void>message(code, message));
                    }

                    @Override
                    public void onTriggerError(int code, String message) {
                        resultCallback.callback(Result.<Void>error(code, message));
                    }
                });
        final ActivityRunnableHolder holder = ActivityRunnableHolder.getInstance();
        // Phase and screen size are read once and shared by every request; the other values are
        // read again for each template.
        Promotion.Phase phase = promotionCache.getPhase();
        Point screen = deviceUtil.getScreenPixels();
        // The holder pops its runnables last-in first-out, so the first promotion goes in last.
        for (int i = templates.size() - 1; i >= 0; i--) {
            Template template = templates.get(i);
            // Each template gets its own request parameters. The app version comes from the cached
            // NeloLog and is null if none was cached.
            WebViewReq webViewReq = WebViewReq.builder()
                    .trigger(triggerType)
                    .promotionId(template.getPromotionId())
                    .advertisingId(promotionCache.getAdId(context))
                    .language(deviceUtil.getLocaleLang())
                    .osType(promotionCache.getOsType())
                    .country(deviceUtil.getCountryCode(context))
                    .screenWidth((long) screen.x)
                    .screenHeight((long) screen.y)
                    .appId(promotionCache.getAppId(context))
                    .region(promotionCache.getVipRegion(context, phase))
                    .userKey(promotionCache.getUserKey())
                    .appVersion(promotionCache.getNeloLog() != null ? promotionCache.getNeloLog().getAppVersion() : null)
                    .templateId(template.getType())
                    .scale(deviceUtil.getScale())
                    .build();
            // Each Intent carries its own template and request but the same trigger and callback
            // id.
            final Intent intent = new Intent(context, PromotionActivity.class)
                    .putExtra(PromotionActivity.EXTRA_TEMPLATE, template)
                    .putExtra(PromotionActivity.EXTRA_WEBVIEW_REQ, webViewReq)
                    .putExtra(PromotionActivity.EXTRA_TRIGGER_ID, triggerType)
                    .putExtra(PromotionActivity.EXTRA_CALLBACK_ID, callbackId);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The activity is only queued here; it starts when the holder runs this runnable.
            holder.addRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        resultCallback.callback(Result.<Void>error(new ActivityNotFoundException()));
                        // Marks this callback id completed with the holder, since no screen was
                        // started for it.
                        holder.completed(callbackId);
                    }
                }
            });
        }
        // Called once, after every template's runnable is in the holder.
        holder.postActivity(callbackId);
    }

    /**
     * Sends the token with the app's identity and the stored tracking ids; there is no callback, so
     * an error is only logged.
     */
    @Override
    public void sendTrackingToken(Context context, String trackingToken) {
        // Up to the network call this runs synchronously on the caller's thread, and every early
        // exit is only logged.
        if (!initialized) {
            Log.w(TAG, new NotInitializedException(Promotion.PROMOTION).getMessage());
            return;
        }
        // A null or empty token ends the call before any request is built.
        if (Validator.includeNullObjectOrEmptyString(trackingToken)) {
            Log.w(TAG, new InvalidParameterException("trackingToken is null or empty").getMessage());
            return;
        }
        Map<String, String> params = new HashMap<>();
        // App id, user key and advertising id come from PromotionCache as set during initialize.
        params.put("appId", promotionCache.getAppId(context));
        params.put("userKey", promotionCache.getUserKey());
        params.put("advertisingId", promotionCache.getAdId(context));
        params.put("token", trackingToken);
        // The tracking ids are read from MetadataService at call time, so ids stored after
        // initialize are included.
        params.put("trackingId", metadataService.getTrackingId());
        params.put("trackingLinkId", metadataService.getTrackingLinkId());
        networkManager.sendTrackingToken(context, promotionCache.getPhase(), params,
                new NetworkManager.OnNetworkResultListener<String>() {
                    @Override
                    public void onFail(Exception e) {
                        // The exception is converted only to give the log an SDK-style message.
                        Log.w(TAG, "sendTrackingToken failed: " + toSdkException(e).getMessage());
                    }

                    @Override
                    public void onResult(String result) {
                        Log.d(TAG, "sendTrackingToken sent: " + result);
                    }
                });
    }
}
