/*
 * Reads device facts for the promotion SDK: country from the SIM or the configured locale, model,
 * default-locale language, SDK level, screen density and size, and mobile country and network
 * codes parsed from the network operator string. Methods that take a Context query
 * TelephonyManager or resources on each call, and the telephony lookups log and swallow
 * exceptions, falling back to "" or 0. One lazily created instance is shared through getInstance.
 */
package com.linecorp.pion.promotion.internal.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public final class DeviceUtil implements DeviceUtilInterface {
    private static final String TAG = "PION_DeviceUtil";
    private static DeviceUtil instance;

    private DeviceUtil() {}

    /**
     * Prefers the SIM's ISO country code and falls back to the locale country of the context's
     * configuration when the SIM gives null or empty; on an exception it logs and returns whatever
     * was assigned so far, "" if the failure came before the SIM lookup returned.
     */
    private String getSimOrLocaleCountry(Context context) {
        String country = "";
        try {
            country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (country == null || country.isEmpty()) {
                Configuration configuration = context.getResources().getConfiguration();
                country = configuration.locale.getCountry();
            }
        } catch (Exception e) {
            Log.e(TAG, "get country failed");
        }
        return country;
    }

    /**
     * Creates the instance on the first call and returns that same one afterward; the class holds
     * no state of its own.
     */
    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }

    @Override
    public String getCountryCode(Context context) {
        String country = getSimOrLocaleCountry(context);
        // An empty result gets one more try from the configuration locale, such as when the
        // telephony lookup threw before the locale fallback ran.
        if ("".equals(country)) {
            Configuration configuration = context.getResources().getConfiguration();
            country = configuration.locale.getCountry();
        }
        return country;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getLocalCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLocaleLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Joins the two codes as decimal numbers, e.g. operator "44010" gives mcc 440 and mnc 10, so
     * "44010"; when both lookups fail the result is "00".
     */
    public String getMc(Context context) {
        return Integer.toString(getMcc(context)) + Integer.toString(getMnc(context));
    }

    public int getMcc(Context context) {
        int mcc = 0;
        try {
            String carrierMccMnc = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            // The first three characters of the operator string are the MCC; empty or shorter
            // strings leave 0, and a non-numeric prefix throws NumberFormatException, which is
            // caught below.
            if (!TextUtils.isEmpty(carrierMccMnc) && carrierMccMnc.length() >= 3) {
                mcc = Integer.parseInt(carrierMccMnc.substring(0, 3));
            }
        } catch (Exception e) {
            Log.w(TAG, "getMcc exception error message :" + e.getMessage());
        }
        return mcc;
    }

    public int getMnc(Context context) {
        int mnc = 0;
        try {
            String carrierMccMnc = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (!TextUtils.isEmpty(carrierMccMnc) && carrierMccMnc.length() >= 3) {
                // Everything after the first three characters is the MNC; with exactly three
                // characters the substring is empty, parseInt throws, and 0 is returned.
                mnc = Integer.parseInt(carrierMccMnc.substring(3));
            }
        } catch (Exception e) {
            Log.w(TAG, "getMnc exception error message :" + e.getMessage());
        }
        return mnc;
    }

    public int getPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public float getScale() {
        // Uses system resources rather than a Context; density is the dp-to-pixel factor, e.g. 2.0
        // at 320 dpi.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.density;
    }

    @Override
    public Point getScreenPixels() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // x holds the width and y the height, both in pixels.
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
