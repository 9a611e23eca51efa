/*
 * Stand-in: the tracking server (the hosts LGMarketingServerInfo builds, one per phase), served
 * over HTTPS through StandInServer. It answers deferred-deeplink requests from
 * stubs/data/tracking-deferred.json (per app id; the tracking ids go into the link's query) and
 * records every deeplink ack with its JSON body and headers, readable by tests and the example.
 */
package stubs.tracking;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.StandInServer;

public final class TrackingServer {

    public static final String[] HOSTS = {"alpha-tracking.example", "beta-tracking.example",
            "staging-tracking.example", "sandbox-tracking.example", "release-tracking.example"};

    private static final String DEFERRED = "/tracking/v1.0/deeplink/deferred/";
    private static final String ACK = "/tracking/v1.0/deeplink/ack/";

    /** One request as the server saw it; headers are looked up case-insensitively. */
    public static final class Request {
        public final String host;
        public final String appId;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String host, String appId, Map<String, String> params, Map<String, String> headers) {
            this.host = host;
            this.appId = appId;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return host + " app=" + appId + " params=" + params + " headers=" + headers;
        }
    }

    private static final List<Request> deferredAsks = new ArrayList<>();
    private static final List<Request> acks = new ArrayList<>();

    private TrackingServer() {
    }

    /** Serves the tracking hosts (binding the shared HTTPS front on first use). */
    public static void start() throws Exception {
        StandInServer.route(TrackingServer::handle, HOSTS);
    }

    /** The deferred-deeplink requests made for the app id, oldest first. */
    public static List<Request> deferredAsks(String appId) {
        return select(deferredAsks, appId);
    }

    /** The deeplink acks received for the app id, oldest first. */
    public static List<Request> acks(String appId) {
        return select(acks, appId);
    }

    private static List<Request> select(List<Request> list, String appId) {
        List<Request> found = new ArrayList<>();
        synchronized (list) {
            for (Request request : list) {
                if (request.appId.equals(appId)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey(), entry.getValue().isEmpty() ? "" : entry.getValue().get(0));
        }
        String method = exchange.getRequestMethod();
        if (path.startsWith(DEFERRED) && "GET".equals(method)) {
            String appId = path.substring(DEFERRED.length());
            Request request = new Request(host, appId, StandInServer.params(exchange.getRequestURI().getRawQuery()), headers);
            synchronized (deferredAsks) {
                deferredAsks.add(request);
            }
            deferred(exchange, request);
        } else if (path.startsWith(ACK) && "POST".equals(method)) {
            String appId = path.substring(ACK.length());
            ack(exchange, host, appId, headers, StandInServer.body(exchange));
        } else {
            StandInServer.reply(exchange, 404, "{\"error\":\"no such endpoint: " + method + " " + path + "\"}");
        }
    }

    private static void deferred(HttpExchange exchange, Request request) throws java.io.IOException {
        if (!request.appId.equals(request.headers.get("X-LINEGame-AppId"))) {
            StandInServer.reply(exchange, 400, "{\"error\":\"X-LINEGame-AppId does not match the path\"}");
            return;
        }
        try {
            JSONObject apps = new JSONObject(StandInServer.readData("tracking-deferred.json")).getJSONObject("apps");
            JSONObject app = apps.optJSONObject(request.appId);
            if (app == null) {
                StandInServer.reply(exchange, 404, "{\"error\":\"no deferred deeplink for " + request.appId + "\"}");
                return;
            }
            StringBuilder link = new StringBuilder(app.getString("deeplink"));
            for (String key : new String[]{"trackingId", "trackingLinkId"}) {
                if (app.has(key)) {
                    link.append(link.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(app.getString(key));
                }
            }
            StandInServer.reply(exchange, 200, new JSONObject().put("deeplink", link.toString()).toString());
        } catch (org.json.JSONException e) {
            StandInServer.reply(exchange, 500, "{\"error\":\"bad data file: " + e.getMessage() + "\"}");
        }
    }

    private static void ack(HttpExchange exchange, String host, String appId, Map<String, String> headers, String body) throws java.io.IOException {
        Map<String, String> fields = new TreeMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } catch (org.json.JSONException e) {
            StandInServer.reply(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
            return;
        }
        if (!appId.equals(headers.get("X-LINEGame-AppId"))) {
            StandInServer.reply(exchange, 400, "{\"error\":\"X-LINEGame-AppId does not match the path\"}");
            return;
        }
        int count;
        synchronized (acks) {
            acks.add(new Request(host, appId, fields, headers));
            count = select(acks, appId).size();
        }
        try {
            StandInServer.reply(exchange, 200, new JSONObject().put("appId", appId).put("accessId", fields.get("accessId"))
                    .put("acks", count).toString());
        } catch (org.json.JSONException e) {
            StandInServer.reply(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }
}
