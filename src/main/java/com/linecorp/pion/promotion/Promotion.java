/*
 * Holds the promotion SDK's shared constants: the cache directory name, version and log-project
 * strings, width-to-height ratios and a corner radius in dp. It also holds enums for template
 * type, frame type, phase and orientation; a Phase value is passed to PromotionManager.initialize.
 */
package com.linecorp.pion.promotion;

import android.os.Build;

public class Promotion {

    /**
     * Constants shared across the SDK.
     */
    public static final String CACHING_DIRECTORY = "promo_cache";

    public static final String PROMOTION = "Promotion";
    public static final String NELO_LOG_TYPE = "PromotionSDK-Android";
    public static final String SDK_VERSION = "2.0.1";
    /**
     * Built at class load from the two constants above, giving "PromotionSDK-Android-2.0.1".
     * PromotionManager uses this value as the Nelo project version.
     */
    public static final String NELO_PROJECT_VERSION = NELO_LOG_TYPE + "-" + SDK_VERSION;
    /**
     * Also follows SDK_VERSION, giving "PromotionSDK-AOS-2.0.1", so changing SDK_VERSION updates
     * both derived strings.
     */
    public static final String SDK_RROJECT_VERSION = "PromotionSDK-AOS-" + SDK_VERSION;
    public static final String NELO_PROJECT_NAME = "PION";
    /**
     * Fixed when the class is loaded, as the decimal API level.
     */
    public static final String ANDROID_PLATFORM_VERSION = Integer.toString(Build.VERSION.SDK_INT);

    public static final String PROMOTION_VIP_VERSION = "v1";

    public enum TemplateType {
        FULL_BANNER, BANNER_LIST
    }

    public enum FrameType {
        POSTER, BOARD, FULL_BOARD
    }

    public enum Phase {
        ALPHA, BETA, STAGING, SANDBOX, RELEASE
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public static final double WIDTH_HEIGHT_RATIO = 1.4315068493150684;
    public static final double LANDSCAPE_WIDTH_HEIGHT_RATIO = 1.751937984496124;

    public static final int RADIUS_IN_DP = 5;
}
