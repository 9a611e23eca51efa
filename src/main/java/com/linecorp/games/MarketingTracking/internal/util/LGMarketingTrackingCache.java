/*
 * Keeps the tracking module's shared state in one process-wide object. Ad ID, app ID, app version
 * and the first-launch flag persist in a private preferences file and are written synchronously,
 * while tracking IDs, phase, wrapper details, user key and a log template live only in memory and
 * are lost when the process ends. Every preference method takes a context because the file is
 * opened on each call.
 */
package com.linecorp.games.MarketingTracking.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;

public class LGMarketingTrackingCache {

    public static final String EMPTY_STRING = "";
    private String mktVersion;
    private String trackingId;
    private String trackingLinkId;
    private String userKey;
    private String phase;
    private String wrapperName;
    private String wrapperVersion;
    private NeloLog neloLog;

    /**
     * Private so the holder's single instance is the only one.
     */
    private LGMarketingTrackingCache() {
    }

    /**
     * Opens the same private file on every call, so values written through one context are read
     * back through any other in the same app.
     */
    private SharedPreferences getPromotionPrefs(Context context) {
        return context.getSharedPreferences("PROMOTION_Cache", Context.MODE_PRIVATE);
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the instance
     * lazily and exactly once under the JVM's class-initialisation rules.
     */
    private static class InstanceHolder {
        static LGMarketingTrackingCache instance = new LGMarketingTrackingCache();
    }

    public static LGMarketingTrackingCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Erases only the preference values; in-memory fields such as trackingId and neloLog keep
     * their contents.
     */
    public void cleanCache(Context context) {
        getPromotionPrefs(context).edit().clear().commit();
    }

    public String getAdId(Context context) {
        // Returns an empty string until setAdid has stored a value, and after cleanCache.
        return getPromotionPrefs(context).getString("adid", "");
    }

    public String getAppId(Context context) {
        return getPromotionPrefs(context).getString("appId", "");
    }

    public String getMKTVersion() {
        return mktVersion;
    }

    public NeloLog getNeloLog() {
        return neloLog;
    }

    public String getPhase() {
        return phase;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getTrackingLinkId() {
        return trackingLinkId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getWrapperName() {
        return wrapperName;
    }

    public String getWrapperVersion() {
        return wrapperVersion;
    }

    /**
     * Reports true until setFirstLaunch(false) is stored, and again after cleanCache removes the
     * key.
     */
    public boolean isFirstLaunch(Context context) {
        return getPromotionPrefs(context).getBoolean("isFirstLaunch", true);
    }

    public void setAdid(Context context, String adid) {
        // commit writes synchronously and blocks the caller until the value is on disk.
        getPromotionPrefs(context).edit()
                .putString("adid", adid)
                .commit();
    }

    public void setAppId(Context context, String appId) {
        getPromotionPrefs(context).edit()
                .putString("appId", appId)
                .commit();
    }

    public void setAppVersion(Context context, String appVersion) {
        getPromotionPrefs(context).edit()
                .putString("appVersion", appVersion)
                .commit();
    }

    public void setFirstLaunch(Context context, boolean isFirstLaunch) {
        getPromotionPrefs(context).edit()
                .putBoolean("isFirstLaunch", isFirstLaunch)
                .commit();
    }

    public void setMKTVersion(String mktVersion) {
        this.mktVersion = mktVersion;
    }

    /**
     * Keeps the reference as given; since NeloLog has setters, changes made by any holder show up
     * here too.
     */
    public void setNeloLog(NeloLog neloLog) {
        this.neloLog = neloLog;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setTrackingLinkId(String trackingLinkId) {
        this.trackingLinkId = trackingLinkId;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setWrapperName(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    public void setWrapperVersion(String wrapperVersion) {
        this.wrapperVersion = wrapperVersion;
    }

}
