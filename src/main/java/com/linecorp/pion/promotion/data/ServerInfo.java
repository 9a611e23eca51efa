/*
 * Builds a base URL, made of a scheme and a host, for a server type and phase. Config, promotion
 * and tracking hosts are kept per phase in static maps that the constructor fills when getInstance
 * first creates the instance. The promotion host prefers a domain cached by PromotionCache and
 * falls back to the map, and the NELO host does not depend on the phase.
 */
package com.linecorp.pion.promotion.data;

import android.content.Context;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.util.PromotionCache;

import java.util.HashMap;
import java.util.Map;

public class ServerInfo {

    private static ServerInfo instance = null;
    private static Map<Promotion.Phase, String> configHosts;
    private static Map<Promotion.Phase, String> promotionHosts;
    private static Map<Promotion.Phase, String> trackingHosts;

    public enum SERVER_TYPE {
        PROMOTION,
        NELO,
        VIP_SELECTOR,
        TRACKING
    }

    private ServerInfo() {
        configHosts = new HashMap<>();
        configHosts.put(Promotion.Phase.ALPHA, "settings-one.example");
        configHosts.put(Promotion.Phase.BETA, "settings-two.example");
        configHosts.put(Promotion.Phase.SANDBOX, "settings-test.example");
        configHosts.put(Promotion.Phase.STAGING, "settings-pre.example");
        configHosts.put(Promotion.Phase.RELEASE, "settings.example");

        promotionHosts = new HashMap<>();
        // Promotion hosts, and the tracking hosts below, cover SANDBOX, STAGING and RELEASE only,
        // so for ALPHA or BETA the map's get returns null.
        promotionHosts.put(Promotion.Phase.SANDBOX, "campaign-test.example");
        promotionHosts.put(Promotion.Phase.STAGING, "campaign-pre.example");
        promotionHosts.put(Promotion.Phase.RELEASE, "campaign.example");

        trackingHosts = new HashMap<>();
        trackingHosts.put(Promotion.Phase.SANDBOX, "metrics-test.example");
        trackingHosts.put(Promotion.Phase.STAGING, "metrics-pre.example");
        trackingHosts.put(Promotion.Phase.RELEASE, "metrics.example");
    }

    public static ServerInfo getInstance() {
        if (instance == null) {
            instance = new ServerInfo();
        }

        return instance;
    }

    public String getServerHost(Context context, boolean isHttps, SERVER_TYPE serverType, Promotion.Phase phase) {

        StringBuilder hostBuilder = new StringBuilder((isHttps) ? "https://" : "http://");
        String domain = "";
        switch (serverType) {
            case VIP_SELECTOR:
                // A phase with no map entry gives null, and StringBuilder.append(null) adds the
                // text "null".
                domain = configHosts.get(phase);

                hostBuilder.append(domain);
                break;
            case PROMOTION:
                domain = PromotionCache.getInstance().getPromotionDomain(context, phase);

                // Only an empty cached domain falls back to the per-phase map.
                if (domain.equals("")) {
                    domain = promotionHosts.get(phase);
                }

                hostBuilder.append(domain);
                break;
            case NELO:
                domain = "logs.example/_store";

                hostBuilder.append(domain);
                break;
            case TRACKING:
                domain = trackingHosts.get(phase);

                hostBuilder.append(domain);
                break;
            default:
                break;
        }

        return hostBuilder.toString();
    }
}
