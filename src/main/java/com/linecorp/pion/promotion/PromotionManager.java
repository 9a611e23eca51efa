/*
 * Singleton facade that app code calls for the promotion SDK. initialize fills the PromotionCache
 * and a NeloLog template, builds the databases and DAOs, and wires them into the metadata,
 * web-view and promotion service singletons. It then hands a result callback and a promise
 * consumer to promotionService.initialize; when the consumer runs, the Trackit service starts and
 * its tracking ids are stored in the metadata service. Status queries and channel triggers each
 * run on a new AsyncExecutor and turn a Result into success or error calls on the caller's
 * callback. UI configuration and event-handler registration are passed to their own singletons.
 */
package com.linecorp.pion.promotion;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.PromotionStatusCallback;
import com.linecorp.pion.promotion.callback.TrackingDeeplinkCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.external.TrackitService;
import com.linecorp.pion.promotion.external.TrackitServiceImpl;
import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.internal.callback.ResultCallback;
import com.linecorp.pion.promotion.internal.channel.WebUIEventHandler;
import com.linecorp.pion.promotion.internal.dao.MetadataDaoImpl;
import com.linecorp.pion.promotion.internal.dao.WebViewDaoImpl;
import com.linecorp.pion.promotion.internal.data.DeviceUtil;
import com.linecorp.pion.promotion.internal.database.MetadataDatabase;
import com.linecorp.pion.promotion.internal.database.PromotionDatabase;
import com.linecorp.pion.promotion.internal.enumeration.LogLevel;
import com.linecorp.pion.promotion.internal.model.Result;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;
import com.linecorp.pion.promotion.internal.service.AdvertisingServiceImpl;
import com.linecorp.pion.promotion.internal.service.MetadataService;
import com.linecorp.pion.promotion.internal.service.MetadataServiceImpl;
import com.linecorp.pion.promotion.internal.service.NeloService;
import com.linecorp.pion.promotion.internal.service.PromotionService;
import com.linecorp.pion.promotion.internal.service.PromotionServiceImpl;
import com.linecorp.pion.promotion.internal.service.WebViewService;
import com.linecorp.pion.promotion.internal.service.WebViewServiceImpl;
import com.linecorp.pion.promotion.internal.util.AsyncExecutor;
import com.linecorp.pion.promotion.internal.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.internal.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.internal.util.Promise;
import com.linecorp.pion.promotion.internal.util.PromotionCache;

public final class PromotionManager {

    /**
     * Holder idiom: the JVM initializes this nested class only on the first sharedInstance call
     * and runs that initialization once, so concurrent first callers all get the same manager.
     */
    private static final class InstanceHolder {
        private static final PromotionManager instance = new PromotionManager();
    }

    public static PromotionManager sharedInstance() {
        return InstanceHolder.instance;
    }

    /**
     * These three collaborators are fixed when the singleton is built; because there is one
     * manager, there is also one TrackitServiceImpl for the whole process.
     */
    private final NeloService neloService = NeloService.getInstance();

    private final PromotionService promotionService = PromotionServiceImpl.getInstance();

    private final TrackitService trackitService = new TrackitServiceImpl();

    /**
     * The next three fields are written only by initialize and stay null until it runs.
     */
    private Promotion.Phase phase;

    private NeloLog neloLog;

    private PromotionCache promotionCache;

    private PromotionManager() {
    }

    /**
     * A null callback does not stop the request; the result is simply dropped. On success the
     * Result's param reaches onSuccess; otherwise its code and message go to onError.
     */
    public void getPromotionStatus(Context context, String appId, String userKey, final PromotionStatusCallback callback) {
        final AsyncExecutor asyncExecutor = new AsyncExecutor();
        promotionService.getPromotionStatus(asyncExecutor, context, appId, userKey, new ResultCallback<PromotionStatus>() {
            @Override
            public void callback(Result<PromotionStatus> result) {
                if (callback == null) {
                    return;
                }
                if (result.getSuccess()) {
                    callback.onSuccess(result.getParam());
                } else {
                    callback.onError(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public String getVersion() {
        return Promotion.SDK_VERSION;
    }

    /**
     * Delegates with a null deeplink callback, so Trackit still stores tracking ids but its
     * deeplink outcome is not reported.
     */
    public void initialize(final Context context, final String appId, final String appVersion, final String userKey, final Promotion.Phase phase, final InitializeCallback callback) {
        initialize(context, appId, appVersion, userKey, phase, callback, null);
    }

    public void initialize(final Context context, final String appId, final String appVersion, final String userKey, final Promotion.Phase phase,
                           final InitializeCallback callback, final TrackingDeeplinkCallback deeplinkCallback) {
        // Cache values are written before any service is wired or initialized below.
        promotionCache = PromotionCache.getInstance();
        promotionCache.setUserKey(userKey);
        promotionCache.setAppId(context, appId);
        promotionCache.setAppVersion(context, appVersion);
        promotionCache.setPhase(phase);

        // The template carries the fields shared by every Nelo log from this app. platformVersion
        // is the OS release string from Build.VERSION.RELEASE, not the API-level string in
        // Promotion.ANDROID_PLATFORM_VERSION.
        this.neloLog = NeloLog.builder()
                .appId(appId)
                .appVersion(appVersion)
                .projectName(Promotion.NELO_PROJECT_NAME)
                .projectVersion(Promotion.NELO_PROJECT_VERSION)
                .logType(Promotion.NELO_LOG_TYPE)
                .platformVersion(Build.VERSION.RELEASE)
                .model(DeviceUtil.getInstance().getDeviceModel())
                .build();
        this.phase = phase;

        promotionCache.setNeloLog(neloLog);

        // The databases get the application context, which lives as long as the process, rather
        // than a possibly short-lived Activity context passed in by the caller.
        final Context applicationContext = context.getApplicationContext();
        final PromotionDatabase promotionDatabase = new PromotionDatabase(applicationContext);
        final MetadataDatabase metadataDatabase = new MetadataDatabase(applicationContext);
        final MetadataDaoImpl metadataDao = new MetadataDaoImpl(metadataDatabase);
        final WebViewDaoImpl webViewDao = new WebViewDaoImpl(promotionDatabase);
        // Every call to initialize builds new database and DAO objects and re-inits these
        // singletons with them. The casts to the Impl classes throw ClassCastException if
        // getInstance returns another implementation.
        final MetadataService metadataService = MetadataServiceImpl.getInstance();
        ((MetadataServiceImpl) metadataService).init(metadataDao);
        final WebViewService webViewService = WebViewServiceImpl.getInstance();
        ((WebViewServiceImpl) webViewService).init(webViewDao);
        ((PromotionServiceImpl) promotionService).init(
                metadataService,
                webViewService,
                AdvertisingServiceImpl.getInstance(),
                PromotionCache.getInstance(),
                NetworkManager.getInstance(),
                DeviceUtil.getInstance()
        );

        // A fresh executor is created for each call; the status and trigger methods do the same.
        final AsyncExecutor asyncExecutor = new AsyncExecutor();

        // Reports the final outcome of initialize. A null InitializeCallback only silences the
        // report; initialization still proceeds.
        ResultCallback<Void> resultCallback = new ResultCallback<Void>() {
            @Override
            public void callback(Result<Void> result) {
                if (callback == null) {
                    return;
                }
                if (result.getSuccess()) {
                    callback.onInitializeSuccess();
                } else {
                    callback.onInitializeError(result.getCode(), result.getMessage());
                }
            }
        };

        // Passed into promotionService.initialize, which decides when apply runs. The Trackit
        // setup happens inside apply, not directly in this method.
        Promise.PromiseConsumer<Void> promiseConsumer = new Promise.PromiseConsumer<Void>() {
            @Override
            public void apply(Void param) {
                // The final Result carries the deeplink string as its param on success.
                TrackitService.TrackitCallback trackitCallback = new TrackitService.TrackitCallback() {
                    @Override
                    public void apply(String trackingId, String trackingLinkId, Result<String> result) {
                        // Ids are stored before the null check below, so they are saved even with
                        // the six-argument overload. A null id leaves whatever the metadata
                        // service already holds unchanged.
                        if (trackingId != null) {
                            metadataService.setTrackingId(trackingId);
                        }
                        if (trackingLinkId != null) {
                            metadataService.setTrackingLinkId(trackingLinkId);
                        }
                        if (deeplinkCallback == null) {
                            return;
                        }
                        if (result.getSuccess()) {
                            deeplinkCallback.onDeeplinkReceived(result.getParam());
                        } else {
                            deeplinkCallback.onDeeplinkError(result.getCode(), result.getMessage());
                        }
                    }
                };
                // Trackit receives the same app, user and phase values that went into the cache,
                // plus the SDK version string.
                trackitService.initialize(
                        context,
                        appId,
                        phase,
                        userKey,
                        appVersion,
                        Promotion.SDK_VERSION,
                        trackitCallback
                );
            }
        };

        // Called only after all the wiring above. The executor, the Trackit consumer and the
        // result callback are handed over together.
        promotionService.initialize(asyncExecutor, context, appId, appVersion, userKey, phase, promiseConsumer, resultCallback);
    }

    /**
     * Reports a promotion screen event (shown 1001, dismissed 1002) to the trigger's callback.
     */
    public void doCallback(PromotionCallback.Event event, TriggerCallback callback, int code, String message) {
        // Only the code and message reach the trigger callback; the event argument is not passed
        // on.
        if (callback != null) {
            callback.onTriggerMessage(code, message);
        }
    }

    /**
     * Reports the promotion service's state; this manager keeps no initialized flag of its own.
     */
    public boolean isInitialized() {
        return promotionService.isInitialized();
    }

    /**
     * A ConfigurationException is logged to Nelo at ERROR level with the UI-configuration-failed
     * code, then rethrown unchanged so the caller still receives it.
     */
    public void registerUIConfiguration(Context context, String customJson) throws ConfigurationException {
        try {
            LayoutConfigurationManager.sharedInstance().loadJsonFromCustom(context, customJson);
        } catch (ConfigurationException e) {
            NeloService.getInstance().sendNeloMessage(LogLevel.ERROR, e.getMessage(), PromotionCallbackError.STATUS_ERROR_UI_CONFIGURATION_FAILED.CODE);
            throw e;
        }
    }

    /**
     * Same log-and-rethrow handling as registerUIConfiguration, but the JSON is read from the
     * named asset file.
     */
    public void registerUIConfigurationFile(Context context, String fileName) throws ConfigurationException {
        try {
            LayoutConfigurationManager.sharedInstance().loadJsonFromAssetFile(context, fileName);
        } catch (ConfigurationException e) {
            NeloService.getInstance().sendNeloMessage(LogLevel.ERROR, e.getMessage(), PromotionCallbackError.STATUS_ERROR_UI_CONFIGURATION_FAILED.CODE);
            throw e;
        }
    }

    /**
     * Registration works by creating the handler manager's instance around the given handler.
     */
    public void registerWebUIEventHandler(WebUIEventHandler webUIEventHandler) {
        PionPRWebUIEventHandlerManager.createInstance(webUIEventHandler);
    }

    /**
     * Deeplinks go to the Trackit service, while tracking tokens below go to the promotion
     * service.
     */
    public void sendTrackingDeeplink(Context context, Uri deeplink) {
        trackitService.sendTrackingDeeplink(context, deeplink);
    }

    public void sendTrackingToken(Context context, String trackingToken) {
        promotionService.sendTrackingToken(context, trackingToken);
    }

    /**
     * On success the code and message go to onTriggerMessage, the same method doCallback uses for
     * screen events. One callback therefore receives both trigger results and later shown or
     * dismissed messages.
     */
    public void triggerChannel(Context context, String channelId, String triggerType, TriggerCallback callback) {
        final AsyncExecutor asyncExecutor = new AsyncExecutor();
        promotionService.triggerChannel(asyncExecutor, context, channelId, triggerType, new ResultCallback<Void>() {
            @Override
            public void callback(Result<Void> result) {
                if (callback == null) {
                    return;
                }
                if (result.getSuccess()) {
                    callback.onTriggerMessage(result.getCode(), result.getMessage());
                } else {
                    callback.onTriggerError(result.getCode(), result.getMessage());
                }
            }
        });
    }
}
