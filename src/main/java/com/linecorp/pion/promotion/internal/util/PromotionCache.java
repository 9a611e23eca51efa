/*
 * Keeps the promotion SDK's state in two places. One place is in-memory fields: phase, user key,
 * orientation, config message, NeloLog and tracking ids. These are null until set and are lost
 * when the process ends. The other place is the private SharedPreferences file "PROMOTION_Cache",
 * which outlives the process. Some keys have ":" plus the phase appended, so each phase keeps its
 * own country codes, TTL, response time, domain and region. Every setter commits synchronously
 * before returning, and each getter falls back to a fixed default when its key has never been
 * written.
 */
package com.linecorp.pion.promotion.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.games.MarketingTracking.internal.network.model.NeloLog;

public class PromotionCache  {
    /**
     * String getters return this when their key was never written, so a caller cannot tell "never
     * stored" from "stored empty".
     */
    public final static String EMPTY_STRING = "";
    private Promotion.Phase phase;
    private ConfigMsg configMsg;
    private NeloLog neloLog;
    private String userKey;
    private Promotion.Orientation orientation;
    private final String logTag = "PION_Cache";
    private String trackingId;
    private String trackingLinkId;
    private static final Integer defaultVipResponseTime = 0;

    /**
     * Reopens the same named private file on every call; the Context only grants access, so any
     * context of the app reads and writes one shared store.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PROMOTION_Cache", Context.MODE_PRIVATE);
    }

    private PromotionCache() {
    }

    public static PromotionCache getInstance() {
        return PromotionCache.InstanceHolder.instance;
    }

    /**
     * Holder idiom: the single instance is built when this nested class is first loaded, which is
     * the first getInstance call, and JVM class initialisation guarantees it happens once.
     */
    private static class InstanceHolder {
        static PromotionCache instance = new PromotionCache();
    }

    /**
     * Removes every persisted key, including all phase-suffixed ones, but leaves the in-memory
     * fields as they are. Afterwards isFirstLaunch is true again and getCacheTTL falls back to its
     * 12-hour default.
     */
    public void cleanCache(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    /**
     * Fixed answer, independent of the device or where the app was installed.
     */
    public String getMarket() {
        return "googleplay";
    }

    public String getAdId(Context context) {
        return getPreferences(context).getString("adid", EMPTY_STRING);
    }

    public String getAppId(Context context) {
        return getPreferences(context).getString("appId", EMPTY_STRING);
    }
    public String getMc(Context context) {
        return getPreferences(context).getString("mc", EMPTY_STRING);
    }

    /**
     * The phase enters the key through its string form, so a value written under one phase reads
     * back as EMPTY_STRING under another.
     */
    public String getCountryCode(Context context, Promotion.Phase phase) {
        return getPreferences(context).getString("countryCode:" + phase, EMPTY_STRING);
    }

    public String getGeoCountryCode(Context context, Promotion.Phase phase) {
        return getPreferences(context).getString("geoCountryCode:" + phase, EMPTY_STRING);
    }

    public String getOsType() {
        return "android";
    }

    public String getOsTypeCode() {
        return "2";
    }

    /**
     * Defaults to true, so a fresh install or a cleared cache counts as a first launch until
     * setFirstLaunch(context, false) is called.
     */
    public boolean isFirstLaunch(Context context) {
        return getPreferences(context).getBoolean("isFirstLaunch", true);
    }

    public boolean isShouldSendInstallLog(Context context) {
        return getPreferences(context).getBoolean("shouldSendInstallLog", false);
    }

    /**
     * TTL in seconds. The default is 12 * 60 * 60 = 43200 seconds, used when no TTL was stored for
     * this phase.
     */
    public Long getCacheTTL(Context context, Promotion.Phase phase) {
        return getPreferences(context).getLong("cacheTtl:" + phase, 12 * 60 * 60);
    }

    /**
     * The default of 0 makes PromotionVipSelector see a delta equal to the whole current Unix
     * time. That is far above any TTL, so a never-stored time always triggers a refresh.
     */
    public Long getVipResponseTime(Context context, Promotion.Phase phase) {
        return getPreferences(context).getLong("vipSelector_response_time:" + phase, defaultVipResponseTime);
    }

    public String getPromotionDomain(Context context, Promotion.Phase phase) {

        return getPreferences(context).getString("domain:" + phase, EMPTY_STRING);
    }

    /**
     * The in-memory getters from here on return null until their setter runs in this process.
     */
    public Promotion.Phase getPhase() {
        return phase;
    }

    public String getUserKey() {
        return userKey;
    }

    public Promotion.Orientation getOrientation() {

        return orientation;
    }

    public NeloLog getNeloLog() {
        return neloLog;
    }

    public ConfigMsg getConfigMsg() {
        return configMsg;
    }

    public String getLangCode(Context context) {
        return getPreferences(context).getString("langCode", EMPTY_STRING);
    }


    public String getDeviceModel(Context context) {
        return getPreferences(context).getString("deviceModel", EMPTY_STRING);
    }

    public String getUserKeyHash(Context context) {
        return getPreferences(context).getString("userKeyHash", EMPTY_STRING);
    }

    public String getTrackingId() { return trackingId; }

    public String getTrackingLinkId() { return trackingLinkId; }

    public String getDeferredDeeplink(Context context) {
        return getPreferences(context).getString("DeferredDeeplink", EMPTY_STRING);
    }



    public void setAdid(Context context, String adid) {
        getPreferences(context).edit().putString("adid", adid).commit();
    }

    public void  setAppId(Context context, String appId) {
        getPreferences(context).edit().putString("appId", appId).commit();
    }

    public void setAppVersion(Context context, String appVersion) {
        getPreferences(context).edit().putString("appVersion", appVersion).commit();
    }

    public void setCountryCode(Context context, String countryCode, Promotion.Phase phase) {
        getPreferences(context).edit().putString("countryCode:" + phase, countryCode).commit();
    }

    public void setGeoCountryCode(Context context, String geoCountryCode, Promotion.Phase phase) {
        getPreferences(context).edit().putString("geoCountryCode:" + phase, geoCountryCode).commit();
    }

    public void setCacheTTL(Context context, Long cacheTTL, Promotion.Phase phase) {
        getPreferences(context).edit().putLong("cacheTtl:" + phase, cacheTTL).commit();
    }

    public void setFirstLaunch(Context context, boolean isFirstLaunch) {
        getPreferences(context).edit().putBoolean("isFirstLaunch", isFirstLaunch).commit();
    }

    public void setShouldSendInstallLog(Context context, boolean shouldSendInstallLog) {
        getPreferences(context).edit().putBoolean("shouldSendInstallLog", shouldSendInstallLog).commit();
    }

    /**
     * Prepends "F;" before storing, so after setVipRegion(ctx, r, phase) the call
     * getVipRegion(ctx, phase) returns "F;" + r, not r alone.
     */
    public void setVipRegion(Context context, String vipRegion, Promotion.Phase phase) {
        getPreferences(context).edit().putString("region:" + phase, "F;"+vipRegion).commit();

    }

    /**
     * The fallback string is returned unchanged when no region was stored for this phase.
     */
    public String getVipRegion(Context context, Promotion.Phase phase) {
        return getPreferences(context).getString("region:" + phase, "F; gslb");
    }

    public void setPromotionDomain(Context context, String domain, Promotion.Phase phase) {
        getPreferences(context).edit().putString("domain:" + phase, domain).commit();
    }

    public void setPhase(Promotion.Phase phase) {
        this.phase = phase;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setOrientation(Promotion.Orientation orientation) {

        this.orientation = orientation;
    }

    /**
     * PromotionVipSelector subtracts this from the current Unix time in seconds, so it must be
     * stored in seconds. Writing it restarts the TTL window for the phase.
     */
    public void setVipResponseTime(Context context, Long responseTime, Promotion.Phase phase) {
        getPreferences(context).edit().putLong("vipSelector_response_time:" + phase, responseTime).commit();
    }

    public void setConfigMsg(ConfigMsg configMsg) {
        this.configMsg = configMsg;
    }

    public void setNeloLog(NeloLog neloLog) {
        this.neloLog = neloLog;
    }

    public void setLangCode(Context context, String langCode) {
        getPreferences(context).edit().putString("langCode", langCode).commit();
    }

    public void setDeviceModel(Context context, String deviceModel) {
        getPreferences(context).edit().putString("deviceModel", deviceModel).commit();
    }


    public void setUserKeyHash(Context context, String userKeyHash) {
        getPreferences(context).edit().putString("userKeyHash", userKeyHash).commit();
    }

    public void setMc(Context context, String mc) {
        getPreferences(context).edit().putString("mc", mc).commit();
    }

    public void setTrackingId(String trackingId){
        this.trackingId = trackingId;
    }

    public void setTrackingLinkId(String trackingLinkId){
        this.trackingLinkId = trackingLinkId;
    }

    /**
     * The parameter is named trackingParams, but the value goes under the "DeferredDeeplink" key
     * that getDeferredDeeplink reads.
     */
    public void setDeferredDeeplink(Context context, String trackingParams){
        getPreferences(context).edit().putString("DeferredDeeplink", trackingParams).commit();
    }


}
