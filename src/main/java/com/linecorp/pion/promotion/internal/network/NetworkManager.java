/*
 * Builds one NetworkTaskInfo per SDK call and hands it to request. Each task gets its URL from
 * ServerInfo's host for the phase, plus query or JSON-body parameters and JSON headers. request
 * runs execute on a cached thread pool, then either a parser or the raw body decides what the
 * listener gets. Listeners run on the pool thread, not the caller's, so UI work needs its own
 * switch to the main thread. Image downloads take a separate path through ImageCachingTask.
 */
package com.linecorp.pion.promotion.internal.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;
import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.NetworkTaskInfo;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.data.ServerInfo;
import com.linecorp.pion.promotion.internal.exception.PromotionServerErrorException;
import com.linecorp.pion.promotion.internal.exception.UnavailableNetworkConnectionException;
import com.linecorp.pion.promotion.internal.imagecache.ImageCachingTask;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Singleton that builds each request of the promotion SDK as a NetworkTaskInfo and runs it on a
 * background thread; listeners are called on that thread.
 */
public class NetworkManager {
    private static final String TAG = "PION_NetworkManager";

    /**
     * Listener for request results; every path here accepts a null listener and then drops the
     * result.
     */
    public interface OnNetworkResultListener<T> {
        void onFail(Exception e);

        void onResult(T result);
    }

    /**
     * Created lazily on the first getInstance call.
     */
    private static NetworkManager instance;

    /**
     * A cached pool reuses an idle thread or starts a new one, so concurrent requests are not
     * queued behind one another.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * The url goes to ImageCachingTask as its argument. The decoded Bitmap is wrapped in a
     * BitmapDrawable that uses the context's resources for density, and errors are passed on
     * unchanged.
     */
    public void downloadImage(final Context context, String url, final OnNetworkResultListener<Drawable> listener) {
        new ImageCachingTask(context, new NetworkCallback<Bitmap>() {
            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onFail(e);
                }
            }

            @Override
            public void onResult(Bitmap result) {
                if (listener != null) {
                    listener.onResult(new BitmapDrawable(context.getResources(), result));
                }
            }
        }).execute(url);
    }

    /**
     * Asks the VIP selector of the phase which region, geo country and promotion domain serve this
     * device and app.
     */
    public void getVipDomain(Context context, Promotion.Phase phase, VipSelectorParameter parameter,
                             final OnNetworkResultListener<VipSelectorMsg> listener) {
        // The version is part of the path rather than a parameter, e.g. host + "/vip/" + version +
        // "/promotion".
        String url = ServerInfo.getInstance().getServerHost(context, true, ServerInfo.SERVER_TYPE.VIP_SELECTOR, phase)
                + "/vip/" + Promotion.PROMOTION_VIP_VERSION + "/promotion";
        // All twelve fields go as query parameters. execute skips any entry whose value is null,
        // so unset fields are simply absent from the URL.
        Map<String, String> params = new HashMap<>();
        params.put("osType", parameter.getOsType());
        params.put("device", parameter.getDevice());
        params.put("market", parameter.getMarket());
        params.put("module", parameter.getModule());
        params.put("moduleVersion", parameter.getModuleVersion());
        params.put("mc", parameter.getMc());
        params.put("appId", parameter.getAppId());
        params.put("appVersion", parameter.getAppVersion());
        params.put("platformVersion", parameter.getPlatformVersion());
        params.put("lang", parameter.getLang());
        params.put("country", parameter.getCountry());
        params.put("userHash", parameter.getUserHash());

        // No headers are set here, unlike the promotion endpoints, so neither JSON content headers
        // nor the app id header are sent.
        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(url)
                .requestParams(params)
                .method(NetworkTaskInfo.Method.GET)
                .build();
        request(info, new Parser<VipSelectorMsg>() {
            @Override
            public VipSelectorMsg parse(JSONObject json) throws Exception {
                // Both data and promotion objects must be at the top level. A missing key makes
                // getJSONObject throw, and request reports that through onFail.
                JSONObject data = json.getJSONObject("data");
                Map<String, Object> promotion = new HashMap<>();
                JSONObject domains = json.getJSONObject("promotion");
                // Every entry is copied as a string, so the caller can later pick the domain for
                // the region named in data.
                for (Iterator<String> keys = domains.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    promotion.put(key, domains.getString(key));
                }
                // ttl is optional and stays null when absent; region and geoCountry are required
                // and throw when missing.
                return new VipSelectorMsg(new VipSelectorMsg.Data(data.getString("region"), data.getString("geoCountry"),
                        data.has("ttl") ? data.getLong("ttl") : null), promotion);
            }
        }, listener);
    }

    /**
     * appId and userKey go in the query. The reply must hold appId, userKey, active and
     * campaignCount, or parsing fails and the listener gets onFail.
     */
    public void getPromotionStatus(Context context, Promotion.Phase phase, String appId, String userKey,
                                   final OnNetworkResultListener<PromotionStatus> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("userKey", userKey);
        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(promotionUrl(context, phase, "/status"))
                .requestParams(params)
                .headers(headers(appId))
                .method(NetworkTaskInfo.Method.GET)
                .build();
        request(info, new Parser<PromotionStatus>() {
            @Override
            public PromotionStatus parse(JSONObject json) throws Exception {
                return PromotionStatus.builder()
                        .appId(json.getString("appId"))
                        .userKey(json.getString("userKey"))
                        .active(json.getBoolean("active"))
                        .campaignCount(json.getInt("campaignCount"))
                        .build();
            }
        }, listener);
    }

    /**
     * Posts the token with the app's identity; params carry appId, userKey, token and the stored
     * tracking ids.
     */
    public void sendTrackingToken(Context context, Promotion.Phase phase, Map<String, String> params,
                                  final OnNetworkResultListener<String> listener) {
        // The same params map becomes the JSON body, and appId is also read from it for the
        // header.
        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(promotionUrl(context, phase, "/token"))
                .requestParams(params)
                .headers(headers(params.get("appId")))
                .method(NetworkTaskInfo.Method.POST)
                .build();
        // Without a parser the listener receives the raw response text.
        request(info, null, listener);
    }

    /**
     * Posts the cached log record with the given level, message and code to the NELO collector.
     */
    public void sendNeloLog(Promotion.Phase phase, NeloLog neloLog, String userKey, String logLevel, int errorCode,
                            String body, final OnNetworkResultListener<String> listener) {
        // Most fields come from the cached NeloLog; userKey, phase, level, error code and body
        // come from the caller.
        Map<String, String> params = new HashMap<>();
        params.put("projectName", neloLog.getProjectName());
        params.put("projectVersion", neloLog.getProjectVersion());
        params.put("appId", neloLog.getAppId());
        params.put("appVersion", neloLog.getAppVersion());
        params.put("userKey", userKey);
        params.put("phase", String.valueOf(phase));
        params.put("logType", neloLog.getLogType());
        // e.g. a platform version of 13 gives "Android-13".
        params.put("platform", String.format("%s-%s", "Android", neloLog.getPlatformVersion()));
        params.put("model", neloLog.getModel());
        params.put("body", body);
        params.put("errorCode", Integer.toString(errorCode));
        params.put("logLevel", logLevel);
        // Unlike the other endpoints, the host is looked up with a null context, and the headers
        // carry no app id.
        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(ServerInfo.getInstance().getServerHost(null, true, ServerInfo.SERVER_TYPE.NELO, phase))
                .requestParams(params)
                .headers(headers(null))
                .method(NetworkTaskInfo.Method.POST)
                .build();
        request(info, null, listener);
    }

    /**
     * The promotions of the channel and trigger for this app and user, as templates in the
     * server's order; none gives an empty list.
     */
    public void getTriggers(Context context, Promotion.Phase phase, String appId, String userKey, String channelId,
                            String triggerType, final OnNetworkResultListener<List<Template>> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("userKey", userKey);
        params.put("channel", channelId);
        params.put("trigger", triggerType);
        NetworkTaskInfo info = NetworkTaskInfo.builder()
                .url(promotionUrl(context, phase, "/triggers"))
                .requestParams(params)
                .headers(headers(appId))
                .method(NetworkTaskInfo.Method.GET)
                .build();
        request(info, new Parser<List<Template>>() {
            @Override
            public List<Template> parse(JSONObject json) throws Exception {
                // A missing promotions key throws instead of giving an empty list. Each element
                // reaches Template as its JSON text.
                JSONArray promotions = json.getJSONArray("promotions");
                List<Template> templates = new ArrayList<>();
                for (int i = 0; i < promotions.length(); i++) {
                    templates.add(new Template(promotions.getJSONObject(i).toString()));
                }
                return templates;
            }
        }, listener);
    }

    /**
     * Shared by the promotion endpoints: host for the phase + "/promotion/" + version + path, e.g.
     * path "/status" or "/triggers".
     */
    public String promotionUrl(Context context, Promotion.Phase phase, String path) {
        return ServerInfo.getInstance().getServerHost(context, true, ServerInfo.SERVER_TYPE.PROMOTION, phase)
                + "/promotion/" + Promotion.PROMOTION_VIP_VERSION + path;
    }

    /**
     * Each call gets a fresh map. Content-Type is sent even on GET requests, and the app id header
     * is added only for a non-null appId, so NELO posts go without it.
     */
    private Map<String, String> headers(String appId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        if (appId != null) {
            headers.put("X-LINEGame-AppId", appId);
        }
        return headers;
    }

    /**
     * Turns a JSON answer into the listener's type; a null parser hands on the raw body.
     */
    public interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    /**
     * Runs the request in the background. A failed connection gives
     * UnavailableNetworkConnectionException, an HTTP error status PromotionServerErrorException,
     * and an answer that cannot be read the parser's exception.
     */
    @SuppressWarnings("unchecked")
    public <T> void request(final NetworkTaskInfo info, final Parser<T> parser, final OnNetworkResultListener<T> listener) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    String body = execute(info);
                    // With no parser, the body is returned as T through an unchecked cast, so a
                    // caller passing null must use String as T, as all callers here do. Otherwise
                    // the whole body must be one JSON object, because new JSONObject throws on
                    // anything else.
                    value = parser == null ? (T) body : parser.parse(new JSONObject(body));
                } catch (Exception e) {
                    Log.d(TAG, info.getUrl() + " failed: " + e);
                    if (listener != null) {
                        listener.onFail(e);
                    }
                    return;
                }
                // Success is delivered outside the try, so an exception thrown by onResult is not
                // turned into a second onFail call.
                if (listener != null) {
                    listener.onResult(value);
                }
            }
        });
    }

    /**
     * Performs one blocking exchange and returns the body text; it is called only from a pool
     * thread through request.
     */
    private String execute(NetworkTaskInfo info) throws IOException {
        String url = info.getUrl();
        // GET parameters go into the query string and POST parameters into the JSON body below,
        // e.g. appId=a and userKey=u give url?appId=a&userKey=u, in the HashMap's order.
        if (info.getRequestParams() != null && info.getMethod() == NetworkTaskInfo.Method.GET) {
            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> entry : info.getRequestParams().entrySet()) {
                // Null values are skipped rather than sent as the text "null".
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            url = url + "?" + builder.build().getEncodedQuery();
        }
        HttpsURLConnection connection = null;
        int code;
        try {
            // The cast requires the URL to use https.
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // Both timeouts come from the task info, in milliseconds as HttpURLConnection takes
            // them.
            connection.setReadTimeout(info.getReadTimeout());
            connection.setConnectTimeout(info.getConnectionTimeout());
            // The enum's text becomes the HTTP verb, e.g. GET or POST.
            connection.setRequestMethod(String.valueOf(info.getMethod()));
            if (info.getHeaders() != null) {
                for (Map.Entry<String, String> entry : info.getHeaders().entrySet()) {
                    // Headers are added before the output stream is opened, because the connection
                    // rejects new request properties once it is connected.
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (info.getRequestParams() != null && info.getMethod() == NetworkTaskInfo.Method.POST) {
                // setDoOutput must come before getOutputStream. The map is written as one flat
                // JSON object in UTF-8.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(new JSONObject(info.getRequestParams()).toString().getBytes("UTF-8"));
                os.close();
            }
            // getResponseCode sends the request and waits for the status; any IOException up to
            // this point counts as no connection.
            code = connection.getResponseCode();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            Log.d(TAG, url + " unreachable: " + e);
            throw new UnavailableNetworkConnectionException();
        }
        try {
            // Only 2xx statuses pass, e.g. 204 passes while 304 or 500 throws; an error body is
            // never read.
            if (code < 200 || code >= 300) {
                throw new PromotionServerErrorException();
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream. Chunks of up to 1024 bytes collect the
            // whole body in memory.
            while ((n = is.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            is.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
