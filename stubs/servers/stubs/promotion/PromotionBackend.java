/*
 * Stand-in: the promotion backend, served over HTTPS through StandInServer.
 * - VIP selector (settings*.example): picks geo country, region and each region's promotion domain
 *   from the request's country / mcc, the selector host and stubs/data/promotion-vip.json.
 * - Promotion API (campaign*.example and every domain the selector hands out): status, tracking
 *   tokens, triggers (the promotions of a channel and trigger) and the promotion page the screen's
 *   WebView loads, answered from stubs/data/promotion-campaigns.json (per app id, running
 *   time and users; each campaign can also hold its promotions per channel and trigger). Routes are
 *   kept per path in API, so further routes (triggers, the promotion page) are one entry each.
 * - Log collector (logs.example, log-collector.example): keeps every log it receives.
 * What was received (VIP asks, tokens, logs) is readable by tests and the example.
 */
package stubs.promotion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubs.StandInServer;

public final class PromotionBackend {

    public static final String[] VIP_HOSTS = {"settings.example", "settings-one.example", "settings-two.example",
            "settings-test.example", "settings-pre.example"};
    public static final String[] API_HOSTS = {"campaign.example", "campaign-test.example", "campaign-pre.example"};
    public static final String[] LOG_HOSTS = {"logs.example", "log-collector.example"};

    /** One request as the server saw it: JSON body or query parameters; headers case-insensitive. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String host, String path, Map<String, String> params, Map<String, String> headers) {
            this.host = host;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return host + path + " " + params;
        }
    }

    /** One route of the promotion API. */
    public interface Route {
        void handle(HttpExchange exchange, Request request) throws Exception;
    }

    /** The promotion API, per path. */
    public static final Map<String, Route> API = new LinkedHashMap<>();

    static {
        API.put("/promotion/v1/status", PromotionBackend::status);
        API.put("/promotion/v1/token", PromotionBackend::token);
        API.put("/promotion/v1/triggers", PromotionBackend::triggers);
        API.put("/promotion/v1/page", PromotionBackend::page);
    }

    private static final List<Request> vipAsks = Collections.synchronizedList(new ArrayList<>());
    private static final List<Request> tokens = Collections.synchronizedList(new ArrayList<>());
    private static final List<Request> logs = Collections.synchronizedList(new ArrayList<>());

    private PromotionBackend() {
    }

    /** Serves the VIP selector, promotion API and log collector hosts. */
    public static void start() throws Exception {
        StandInServer.route(guarded(PromotionBackend::vip), VIP_HOSTS);
        Set<String> apiHosts = new LinkedHashSet<>(List.of(API_HOSTS));
        JSONObject domains = vipData().getJSONObject("domains");
        for (Iterator<String> hosts = domains.keys(); hosts.hasNext(); ) {
            JSONObject regions = domains.getJSONObject(hosts.next());
            for (Iterator<String> r = regions.keys(); r.hasNext(); ) {
                apiHosts.add(regions.getString(r.next()));
            }
        }
        StandInServer.route(guarded(PromotionBackend::api), apiHosts.toArray(new String[0]));
        StandInServer.route(guarded(PromotionBackend::collect), LOG_HOSTS);
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** An HttpHandler whose unexpected failures answer 500 with the failure. */
    static HttpHandler guarded(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                error(exchange, 500, e.toString());
            }
        };
    }

    public static List<Request> vipAsks() {
        synchronized (vipAsks) {
            return new ArrayList<>(vipAsks);
        }
    }

    public static List<Request> tokens() {
        synchronized (tokens) {
            return new ArrayList<>(tokens);
        }
    }

    public static List<Request> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    static JSONObject vipData() throws Exception {
        return new JSONObject(StandInServer.readData("promotion-vip.json"));
    }

    /** Every campaign of the data file for the app id (running or not); empty for an unknown app. */
    public static List<JSONObject> campaigns(String appId) throws Exception {
        JSONArray all = new JSONObject(StandInServer.readData("promotion-campaigns.json")).getJSONArray("campaigns");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("appId").equals(appId)) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** The app's campaigns running now for the user. */
    public static List<JSONObject> runningCampaigns(String appId, String userKey) throws Exception {
        Instant now = Instant.now();
        List<JSONObject> running = new ArrayList<>();
        for (JSONObject campaign : campaigns(appId)) {
            boolean inTime = !now.isBefore(Instant.parse(campaign.getString("start")))
                    && !now.isAfter(Instant.parse(campaign.getString("end")));
            Object users = campaign.get("users");
            boolean forUser = "*".equals(users);
            for (int i = 0; users instanceof JSONArray && i < ((JSONArray) users).length(); i++) {
                forUser |= ((JSONArray) users).getString(i).equals(userKey);
            }
            if (inTime && forUser) {
                running.add(campaign);
            }
        }
        return running;
    }

    static Request request(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> params;
        if ("POST".equals(exchange.getRequestMethod())) {
            params = new LinkedHashMap<>();
            String body = StandInServer.body(exchange);
            JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } else {
            params = StandInServer.params(exchange.getRequestURI().getRawQuery());
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
        return new Request(host, exchange.getRequestURI().getPath(), params, headers);
    }

    /** Name of the first of the keys whose value is missing or empty, or null. */
    static String missing(Request request, String... keys) {
        for (String key : keys) {
            String value = request.params.get(key);
            if (value == null || value.isEmpty()) {
                return key;
            }
        }
        return null;
    }

    static void error(HttpExchange exchange, int status, String message) throws IOException {
        StandInServer.reply(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    static void vip(HttpExchange exchange) throws Exception {
        Request request = request(exchange);
        if (!"/vip/v1/promotion".equals(request.path)) {
            error(exchange, 404, "no route " + request.path);
            return;
        }
        String absent = missing(request, "appId", "osType", "module");
        if (absent != null) {
            error(exchange, 400, absent + " is required");
            return;
        }
        vipAsks.add(request);
        JSONObject data = vipData();
        String country = request.params.getOrDefault("country", "").toUpperCase();
        String mc = request.params.getOrDefault("mc", "");
        if (country.isEmpty() && mc.length() >= 3) {
            country = data.getJSONObject("mcc").optString(mc.substring(0, 3), "");
        }
        String region = data.getJSONObject("regions").optString(country, data.getString("defaultRegion"));
        JSONObject answer = new JSONObject()
                .put("data", new JSONObject().put("region", region).put("geoCountry", country).put("ttl", data.getLong("ttl")))
                .put("promotion", data.getJSONObject("domains").getJSONObject(request.host));
        StandInServer.reply(exchange, 200, answer.toString());
    }

    static void api(HttpExchange exchange) throws Exception {
        Request request = request(exchange);
        Route route = API.get(request.path);
        if (route == null) {
            error(exchange, 404, "no route " + request.path);
            return;
        }
        route.handle(exchange, request);
    }

    /** The app's and user's status: how many of the app's campaigns run now for the user. */
    static void status(HttpExchange exchange, Request request) throws Exception {
        String absent = missing(request, "appId", "userKey");
        if (absent != null) {
            error(exchange, 400, absent + " is required");
            return;
        }
        String appId = request.params.get("appId");
        if (campaigns(appId).isEmpty()) {
            error(exchange, 404, "unknown app " + appId);
            return;
        }
        int count = runningCampaigns(appId, request.params.get("userKey")).size();
        StandInServer.reply(exchange, 200, new JSONObject()
                .put("appId", appId)
                .put("userKey", request.params.get("userKey"))
                .put("active", count > 0)
                .put("campaignCount", count).toString());
    }

    /** Keeps a tracking token sent with the app's identity (app id in body and header, user key). */
    static void token(HttpExchange exchange, Request request) throws Exception {
        String absent = missing(request, "appId", "userKey", "token");
        if (absent != null || !"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 400, absent == null ? "POST only" : absent + " is required");
            return;
        }
        String appId = request.params.get("appId");
        if (!appId.equals(request.headers.get("X-LINEGame-AppId")) || campaigns(appId).isEmpty()) {
            error(exchange, 404, "unknown app " + appId);
            return;
        }
        tokens.add(request);
        StandInServer.reply(exchange, 200, new JSONObject().put("received", request.params.get("token")).toString());
    }

    /**
     * The promotions of the channel and trigger in the app's campaigns running now for the user,
     * in the data file's order (none: an empty list).
     */
    static void triggers(HttpExchange exchange, Request request) throws Exception {
        String absent = missing(request, "appId", "userKey", "channel", "trigger");
        if (absent != null) {
            error(exchange, 400, absent + " is required");
            return;
        }
        String appId = request.params.get("appId");
        if (campaigns(appId).isEmpty()) {
            error(exchange, 404, "unknown app " + appId);
            return;
        }
        String channel = request.params.get("channel");
        JSONArray promotions = new JSONArray();
        for (JSONObject campaign : runningCampaigns(appId, request.params.get("userKey"))) {
            JSONObject channels = campaign.getJSONObject("promotions").optJSONObject(channel);
            JSONArray listed = channels == null ? null : channels.optJSONArray(request.params.get("trigger"));
            for (int i = 0; listed != null && i < listed.length(); i++) {
                promotions.put(new JSONObject(listed.getJSONObject(i).toString()).put("channel", channel));
            }
        }
        StandInServer.reply(exchange, 200, new JSONObject().put("promotions", promotions).toString());
    }

    /**
     * The promotion page the screen's WebView loads: a small HTML page for the promotion named in
     * the request (from any of the app's campaigns), built from the request's fields. Its button
     * sends a page event through the screen's JavaScript interface (PionPromotion.sendEvent).
     */
    static void page(HttpExchange exchange, Request request) throws Exception {
        String absent = missing(request, "appId", "promotionId", "trigger");
        if (absent != null) {
            error(exchange, 400, absent + " is required");
            return;
        }
        JSONObject promotion = null;
        for (JSONObject campaign : campaigns(request.params.get("appId"))) {
            JSONObject channels = campaign.getJSONObject("promotions");
            for (Iterator<String> c = channels.keys(); c.hasNext(); ) {
                JSONObject triggers = channels.getJSONObject(c.next());
                for (Iterator<String> t = triggers.keys(); t.hasNext(); ) {
                    JSONArray listed = triggers.getJSONArray(t.next());
                    for (int i = 0; i < listed.length(); i++) {
                        if (listed.getJSONObject(i).getString("promotionId").equals(request.params.get("promotionId"))) {
                            promotion = listed.getJSONObject(i);
                        }
                    }
                }
            }
        }
        if (promotion == null) {
            error(exchange, 404, "unknown promotion " + request.params.get("promotionId"));
            return;
        }
        String id = html(promotion.getString("promotionId"));
        String title = html(promotion.optString("title", promotion.getString("promotionId")));
        String page = "<!DOCTYPE html><html lang=\"" + html(request.params.getOrDefault("language", "")) + "\"><head>"
                + "<meta charset=\"utf-8\"><title>" + title + "</title></head><body data-promotion=\"" + id + "\">"
                + "<h1>" + title + "</h1>"
                + "<p>for " + html(request.params.getOrDefault("userKey", "")) + " (" + html(request.params.getOrDefault("country", ""))
                + "), trigger " + html(request.params.get("trigger")) + ", screen " + html(request.params.getOrDefault("screenWidth", ""))
                + "x" + html(request.params.getOrDefault("screenHeight", "")) + "</p>"
                + "<button onclick=\"PionPromotion.sendEvent('claim', JSON.stringify({promotionId: '" + id + "'}))\">Claim</button>"
                + "</body></html>";
        byte[] bytes = page.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void collect(HttpExchange exchange) throws Exception {
        Request request = request(exchange);
        if (!"/_store".equals(request.path) || !"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "no route " + request.path);
            return;
        }
        logs.add(request);
        StandInServer.reply(exchange, 200, new JSONObject().put("stored", logs.size()).toString());
    }
}
