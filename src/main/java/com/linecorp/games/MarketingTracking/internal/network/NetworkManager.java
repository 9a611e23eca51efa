/*
 * Builds the SDK's HTTP calls to the tracking backend and the log collector, and hands each one to
 * a fresh NetworkTask that runs it off the main thread. Each public method takes its URL from
 * LGMarketingServerInfo, fills parameters mostly from LGMarketingTrackingCache or the caller, adds
 * JSON headers and packs them into a NetworkTaskInfo. Results come back through
 * OnNetworkResultListener. The deferred-deeplink call extracts one field from the JSON reply,
 * while the other calls pass the raw body through. The class holds no state besides its lazily
 * created instance.
 */
package com.linecorp.games.MarketingTracking.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.linecorp.games.MarketingTracking.internal.data.LGMarketingServerInfo;
import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;
import com.linecorp.games.MarketingTracking.internal.network.model.NetworkTaskInfo;
import com.linecorp.games.MarketingTracking.internal.util.LGMarketingTrackingCache;
import com.linecorp.games.MarketingTracking.internal.util.MKNetworkUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

    /**
     * Receives at most one call per request. onFail gets the exception from the transport, an HTTP
     * error status or JSON parsing, and onResult gets the value. Every method here accepts a null
     * listener and then drops the outcome.
     */
    public interface OnNetworkResultListener<T> {
        void onFail(Exception e);
        void onResult(T result);
    }

    private static NetworkManager instance;

    private NetworkManager() {
    }

    /**
     * Posts the log fields as a flat JSON body to the collector, with 3-second connect and read
     * timeouts, and passes the raw response text through unchanged.
     */
    private void postNeloLog(Map<String, String> params, OnNetworkResultListener<String> listener) {
        String url = LGMarketingServerInfo.getInstance().getNeloHost();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(url)
                .requestParams(params)
                .headers(headers)
                .readTimeout(3000)
                .connectionTimeout(3000)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        NetworkTask task = new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }

            @Override
            public void onResult(String result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
        // AsyncTask.execute runs the request on a background thread; the callback then fires on
        // the main thread from onPostExecute.
        task.execute(new NetworkTaskInfo[]{info});
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    public void getDeferredDeeplink(Context context, String environment, LGMarketingTrackingCache cache, OnNetworkResultListener<String> listener) {
        String url = LGMarketingServerInfo.getInstance().getServerHost(LGMarketingServerInfo.SERVER_TYPE.TRACKING, environment) + "/tracking/v1.0/deeplink/deferred/" + cache.getAppId(context);

        Map<String, String> params = new HashMap<>();
        // Joins the literal android, the OS release and the address returned by MKNetworkUtil with
        // colons, e.g. android:13:<address>.
        params.put("fingerprintId", String.format("%s:%s:%s", "android", Build.VERSION.RELEASE, MKNetworkUtil.getIPAddress(true)));
        params.put("advertisingId", cache.getAdId(context));
        params.put("MKTVersion", cache.getMKTVersion());
        params.put("wrapperName", cache.getWrapperName());
        params.put("wrapperVersion", cache.getWrapperVersion());

        params.put("userKey", cache.getUserKey());
        Log.d("PION_NetworkManager", "ip onResult: " + MKNetworkUtil.getIPAddress(true));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("X-LINEGame-AppId", cache.getAppId(context));

        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(url)
                .headers(headers)
                .connectionTimeout(10000)
                .requestParams(params)
                .readTimeout(10000)
                .method(NetworkTaskInfo.Method.GET)
                .build();

        NetworkTask task = new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onError(Exception e) {
                Log.d("PION_NetworkManager", "getDeferredDeeplink onError: " + e.getMessage());
                if (listener != null) {
                    listener.onFail(e);
                }
            }

            @Override
            public void onResult(String result) {
                Log.d("PION_NetworkManager", "getDeferredDeeplink onResult: " + result);

                if (listener != null) {
                    try {
                        // The reply must be a JSON object with a string deeplink field. A body
                        // that is not JSON, or that lacks the key, raises JSONException, which is
                        // reported through onFail instead of onResult.
                        listener.onResult(new JSONObject(result).getString("deeplink"));
                    } catch (JSONException e) {
                        listener.onFail(e);
                    }
                }
            }
        });
        task.execute(new NetworkTaskInfo[]{info});
    }

    /**
     * Maps a NeloLog plus per-call values to the collector's field names and posts them. The
     * logType argument is sent as logLevel, while the logType field comes from neloLog. errorCode
     * is sent as decimal text, so -1003 becomes "-1003", and platform becomes Android-13 for
     * version 13.
     */
    public void sendNeloLog(String phase, NeloLog neloLog, String logType, int errorCode, String body, OnNetworkResultListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("projectName", neloLog.getProjectName());
        params.put("projectVersion", neloLog.getProjectVersion());
        params.put("appId", neloLog.getAppId());
        params.put("appVersion", neloLog.getAppVersion());
        params.put("userKey", neloLog.getUserKey());
        params.put("phase", phase);
        params.put("logType", neloLog.getLogType());
        params.put("platform", String.format("%s-%s", "Android", neloLog.getPlatformVersion()));
        params.put("model", neloLog.getModel());
        params.put("body", body);
        params.put("errorCode", Integer.toString(errorCode));
        params.put("logLevel", logType);
        postNeloLog(params, listener);
    }

    /**
     * Reports that a tracking deeplink was opened. trackingId and trackingLinkId from the Uri go
     * into headers, and every other query parameter is copied into the POST body. For
     * ?trackingId=t1&trackingLinkId=l1&campaign=x, the body holds userKey, advertisingId,
     * campaign=x and a new accessId.
     */
    public void sendTrackingDeeplink(Context context, String environment, LGMarketingTrackingCache cache, Uri uri, OnNetworkResultListener<String> listener) {
        String url = LGMarketingServerInfo.getInstance().getServerHost(LGMarketingServerInfo.SERVER_TYPE.TRACKING, environment) + "/tracking/v1.0/deeplink/ack/" + cache.getAppId(context);

        Map<String, String> params = new HashMap<>();
        params.put("userKey", cache.getUserKey());
        params.put("advertisingId", cache.getAdId(context));

        // Copied after userKey and advertisingId, so a query parameter with either name replaces
        // the cached value. For a repeated key, getQueryParameter yields only the first value.
        for (String key: uri.getQueryParameterNames()) {
            if (!"trackingId".equals(key)
                    && !"trackingLinkId".equals(key)
                    ) {
                params.put(key, uri.getQueryParameter(key));
            }
        }

        // When the link brings no accessId, a fresh random UUID is generated on each call, so two
        // sends of the same link carry different ids.
        if (!uri.getQueryParameterNames().contains("accessId")) {
            params.put("accessId", UUID.randomUUID().toString());
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("X-LINEGame-AppId", cache.getAppId(context));
        // getQueryParameter returns null when the link lacks the parameter.
        headers.put("X-LGP-Tracking-Id", uri.getQueryParameter("trackingId"));
        headers.put("X-LGP-Tracking-LinkId", uri.getQueryParameter("trackingLinkId"));

        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(url)
                .headers(headers)
                .connectionTimeout(10000)
                .requestParams(params)
                .readTimeout(10000)
                .method(NetworkTaskInfo.Method.POST)
                .build();

        NetworkTask task = new NetworkTask(new NetworkCallback<String>() {
            @Override
            public void onError(Exception e) {
                Log.d("PION_NetworkManager", "sendTrackingDeeplink onError: " + e.getMessage());
                if (listener != null) {
                    listener.onFail(e);
                }
            }

            @Override
            public void onResult(String result) {
                Log.d("PION_NetworkManager", "sendTrackingDeeplink onResult: " + result);

                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
        task.execute(new NetworkTaskInfo[]{info});
    }
}
