/*
 * Resolves base HTTPS URLs for the marketing backend: a fixed log collector endpoint, and a
 * tracking host chosen by environment name. A lazily created singleton fills a static
 * environment-to-host table in its constructor, and getServerHost looks the environment up in that
 * table.
 */
package com.linecorp.games.MarketingTracking.internal.data;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LGMarketingServerInfo {

    public enum SERVER_TYPE {
        TRACKING,
    }

    private static LGMarketingServerInfo instance;

    /**
     * Static, but filled by the private constructor, so it is ready once getInstance has returned.
     */
    private static Map<String, String> serverHosts;

    private LGMarketingServerInfo() {
        serverHosts = new HashMap<>();
        serverHosts.put("ALPHA", "alpha-tracking.example");
        serverHosts.put("BETA", "beta-tracking.example");
        serverHosts.put("STAGING", "staging-tracking.example");
        serverHosts.put("SANDBOX", "sandbox-tracking.example");
        serverHosts.put("RELEASE", "release-tracking.example");
    }

    public static LGMarketingServerInfo getInstance() {
        if (instance == null) {
            instance = new LGMarketingServerInfo();
        }

        return instance;
    }

    public String getNeloHost() {
        StringBuilder builder = new StringBuilder("https://");
        builder.append("log-collector.example/_store");

        return builder.toString();
    }

    public String getServerHost(SERVER_TYPE type, String environment) {
        StringBuilder builder = new StringBuilder("https://");

        switch (type) {
            case TRACKING:
                builder.append(serverHosts.get(environment));
                break;
        }

        Log.d("MTK_ServerInfo", "Server type: " + type + "\tgetServerHost: " + builder);
        return builder.toString();
    }
}
