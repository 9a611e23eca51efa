/*
 * Reads device facts for the rest of the program: SIM or locale country, model, locale language,
 * mobile network codes, OS SDK level and screen size and density. Country and network lookups go
 * through the telephony service and catch failures, logging them and returning an empty string or
 * 0. Screen values come from the system display metrics, so they need no context.
 */
package com.linecorp.games.MarketingTracking.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Single shared instance reached through getInstance; the private constructor blocks direct
 * creation.
 */
public final class DeviceUtil implements DeviceUtilInterface {
    private DeviceUtil() {

    }
    private static DeviceUtil instance;

    /**
     * Prefers the SIM country and falls back to the configured locale country when the SIM gives
     * null or empty; on any exception it logs and returns whatever was read so far, starting from
     * an empty string.
     */
    private String getSimCountry(Context context) {
        String country = "";
        try {
            country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = context.getResources().getConfiguration().locale.getCountry();
            }
            return country;
        } catch (Exception e) {
            Log.e("PION_DeviceUtil", "get country failed");
            return country;
        }

    }

    /**
     * Lazily creates the instance on first call with a plain null check and no locking.
     */
    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }

    @Override
    public String getCountryCode(Context context) {
        String simCountry = getSimCountry(context);
        // An empty result from the SIM lookup leads to one more read of the configured locale
        // country.
        return "".equals(simCountry) ? context.getResources().getConfiguration().locale.getCountry() : simCountry;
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
     * Joins the two codes as decimal text: operator "310260" gives 310 and 260, producing
     * "310260"; with no operator both are 0, giving "00".
     */
    public String getMc(Context context) {
        return Integer.toString(getMcc(context)) + Integer.toString(getMnc(context));
    }

    public int getMcc(Context context) {
        int mcc = 0;
        try {
            String networkOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            // Operator strings shorter than three characters, or empty, leave the result at 0.
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
            }
        } catch (Exception e) {
            Log.w("PION_DeviceUtil", "getMcc exception error message :" + e.getMessage());
        }

        return mcc;
    }

    public int getMnc(Context context) {
        int mnc = 0;
        try {
            String networkOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                // Everything after the first three characters is the network code; a string of
                // exactly three characters yields an empty substring, parseInt throws, and the
                // catch returns 0.
                mnc = Integer.parseInt(networkOperator.substring(3));
            }
        } catch (Exception e) {
            Log.w("PION_DeviceUtil", "getMnc exception error message :" + e.getMessage());
        }

        return mnc;
    }

    public int getPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public float getScale() {
        // Uses system-wide resources rather than an application context, so the density reflects
        // the whole display.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    public Point getScreenPixels() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
