/*
 * Gathers device facts for requests: country code, model, locale language and country, mobile
 * network codes, SDK level, display density and screen size. The country comes from the SIM, then
 * the configuration locale, then a geo country that PromotionCache holds for the current phase,
 * and last the locale again. Network codes are parsed from the TelephonyManager network operator
 * string and are 0 when it is missing or unparsable. Display values are read from the system
 * Resources rather than from a context.
 */
package com.linecorp.pion.promotion.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.linecorp.pion.promotion.internal.util.PromotionCache;

import java.util.Locale;

public class DeviceUtil {

    private static final String LOG_TAG = "PION_DeviceUtil";
    private static DeviceUtil instance = null;

    private DeviceUtil() {
    }

    /**
     * Tries the SIM country ISO first and uses the configuration locale's country when that is
     * null or empty. Exceptions, such as one from a null telephony service, are logged and not
     * rethrown.
     */
    private String getSimOrLocaleCountry(Context context) {

        String country = "";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = context.getResources().getConfiguration().locale.getCountry();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "get country failed");
        }

        return country;
    }

    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }

        return instance;
    }

    /**
     * The cached geo country, and after it the locale, are consulted only when the SIM and locale
     * lookup yields the empty string.
     */
    public String getCountryCode(Context context) {
        String country = getSimOrLocaleCountry(context);
        if ("".equals(country)) {
            country = PromotionCache.getInstance().getGeoCountryCode(context, PromotionCache.getInstance().getPhase());
            if ("".equals(country)) {
                country = context.getResources().getConfiguration().locale.getCountry();
            }
        }

        return country;
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public String getLocalCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLocaleLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Joins the decimal MCC and MNC. For example, operator "44010" gives 440 and 10, so "44010",
     * while "31002" gives 310 and 2, so "3102". With no operator the result is "00".
     */
    public String getMc(Context context) {
        return Integer.toString(getMcc(context)) + Integer.toString(getMnc(context));
    }

    public int getMcc(Context context) {

        int mcc = 0;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            // The first three characters are the MCC, so "44010" gives 440. Empty or shorter
            // strings leave the value at 0.
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                String mccString = networkOperator.substring(0, 3);
                mcc = Integer.parseInt(mccString);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "getMcc exception error message :" + e.getMessage());
        }

        return mcc;
    }

    public int getMnc(Context context) {

        int mnc = 0;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                // Everything after the first three characters is the MNC. A three-character
                // operator gives an empty substring, parseInt throws, and the catch logs the error
                // and leaves the value at 0.
                String mncString = networkOperator.substring(3);
                mnc = Integer.parseInt(mncString);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "getMnc exception error message :" + e.getMessage());
        }

        return mnc;
    }

    public int getPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The density is the scale from dp to pixels, so 2.0 means one dp spans two pixels.
     */
    public float getScale() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns the width and height of the device screen in pixels.
     *
     * @return the size of the device screen in pixels.
     */
    public Point getScreenPixels() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
