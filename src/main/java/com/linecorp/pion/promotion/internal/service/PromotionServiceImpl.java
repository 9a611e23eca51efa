package com.linecorp.pion.promotion.internal.service;

import android.content.Context;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.internal.callback.ResultCallback;
import com.linecorp.pion.promotion.internal.data.DeviceUtil;
import com.linecorp.pion.promotion.internal.exception.InvalidParameterException;
import com.linecorp.pion.promotion.internal.exception.NotInitializedException;
import com.linecorp.pion.promotion.internal.exception.PromotionSdkException;
import com.linecorp.pion.promotion.internal.exception.UnknownException;
import com.linecorp.pion.promotion.internal.model.Result;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.util.AsyncExecutor;
import com.linecorp.pion.promotion.internal.util.Promise;
import com.linecorp.pion.promotion.internal.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.internal.util.PromotionCache;
import com.linecorp.pion.promotion.internal.util.Validator;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.util.PromotionVipSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the promotion jobs as Promise chains on the caller's AsyncExecutor, against the services
 * and network wired by init.
 */
public class PromotionServiceImpl implements PromotionService {
    private static final String TAG = "PION_PromotionService";

    private static final PromotionServiceImpl instance = new PromotionServiceImpl();

    private MetadataService metadataService;
    private WebViewService webViewService;
    private AdvertisingServiceImpl advertisingService;
    private PromotionCache promotionCache;
    private NetworkManager networkManager;
    private DeviceUtil deviceUtil;

    private volatile boolean initialized = false;

    private PromotionServiceImpl() {
    }

    public static PromotionService getInstance() {
        return instance;
    }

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
        return e instanceof PromotionSdkException ? (PromotionSdkException) e : new UnknownException(e);
    }

    @Override
    public void initialize(AsyncExecutor executor, final Context context, final String appId, final String appVersion,
                           final String userKey, final Promotion.Phase phase, Promise.PromiseConsumer<Void> promiseConsumer,
                           final ResultCallback<Void> resultCallback) {
        Promise.getPromise(executor)
                .then(new Promise.PromiseConsumer<Void>() {
                    @Override
                    public void apply(Void param) {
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
                        if (prevError != null) {
                            controller.error(prevError);
                            return;
                        }
                        if (!PromotionVipSelector.getInstance().needUpdateVipSelectorCache(context, phase)) {
                            controller.resolve();
                            return;
                        }
                        networkManager.getVipDomain(context, phase, vipSelectorParameter(context, appId, appVersion),
                                new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        controller.error(e);
                                    }

                                    @Override
                                    public void onResult(VipSelectorMsg result) {
                                        String region = result.getData().getRegion();
                                        promotionCache.setPromotionDomain(context, (String) result.getPromotion().get(region), phase);
                                        promotionCache.setGeoCountryCode(context, result.getData().getGeoCountry(), phase);
                                        promotionCache.setVipRegion(context, region, phase);
                                        if (result.getData().getTtl() != null) {
                                            promotionCache.setCacheTTL(context, result.getData().getTtl(), phase);
                                        }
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
                            resultCallback.callback(Result.<Void>error(toSdkException(prevError)));
                            return;
                        }
                        initialized = true;
                        resultCallback.callback(Result.<Void>success(null));
                    }
                })
                .executeAsync();
    }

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
                        if (!initialized) {
                            throw new NotInitializedException(Promotion.PROMOTION);
                        }
                        String emptyKey = Validator.includeNullObjectOrEmptyStringKeysAndObjects("appId", appId, "userKey", userKey);
                        if (emptyKey != null) {
                            throw new InvalidParameterException(emptyKey + " is null or empty");
                        }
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
                        resultCallback.callback(Result.success(controller.getPrevReturnValue()));
                    }
                })
                .executeAsync();
    }

    // trigger flow: screen developer
    @Override
    public void triggerChannel(AsyncExecutor executor, Context context, String channelId, String triggerType,
                               final ResultCallback<Void> resultCallback) {
        if (!initialized) {
            resultCallback.callback(Result.<Void>error(new NotInitializedException(Promotion.PROMOTION)));
            return;
        }
        resultCallback.callback(Result.<Void>error(new UnknownException(new UnsupportedOperationException("trigger flow not wired yet"))));
    }

    /**
     * Sends the token with the app's identity and the stored tracking ids; there is no callback, so
     * an error is only logged.
     */
    @Override
    public void sendTrackingToken(Context context, String trackingToken) {
        if (!initialized) {
            Log.w(TAG, new NotInitializedException(Promotion.PROMOTION).getMessage());
            return;
        }
        if (Validator.includeNullObjectOrEmptyString(trackingToken)) {
            Log.w(TAG, new InvalidParameterException("trackingToken is null or empty").getMessage());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appId", promotionCache.getAppId(context));
        params.put("userKey", promotionCache.getUserKey());
        params.put("advertisingId", promotionCache.getAdId(context));
        params.put("token", trackingToken);
        params.put("trackingId", metadataService.getTrackingId());
        params.put("trackingLinkId", metadataService.getTrackingLinkId());
        networkManager.sendTrackingToken(context, promotionCache.getPhase(), params,
                new NetworkManager.OnNetworkResultListener<String>() {
                    @Override
                    public void onFail(Exception e) {
                        Log.w(TAG, "sendTrackingToken failed: " + toSdkException(e).getMessage());
                    }

                    @Override
                    public void onResult(String result) {
                        Log.d(TAG, "sendTrackingToken sent: " + result);
                    }
                });
    }
}
