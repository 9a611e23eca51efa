/*
 * Converts between dp, sp and pixels using the display density read once at construction, and
 * resolves view and layout resource IDs by name within the app package. pixel, dp and pxFromDp
 * apply the same multiply-and-truncate, and setSize routes explicit sizes through pixel.
 */
package com.linecorp.pion.promotion.internal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.imagecache.ImageCacheManager;

public class UITools {
    Context context;
    float density;
    ImageCacheManager imageCache;

    public UITools(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        imageCache = ImageCacheManager.getInstance();
    }

    public int getDefaultPixel(int defaultValue, Integer value) {
        if(value == null) {
            return pixel(defaultValue);
        }

        return pixel(value);
    }

    /**
     * Resources.getIdentifier returns 0 when no id of that name exists, so callers must check for
     * 0.
     */
    public int getId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Six frame type and orientation pairs map to layout names. Any other pair, including null
     * arguments, leaves idString null.
     */
    public int getLayoutId(Promotion.FrameType frameType, Promotion.Orientation orientation) {
        String idString = null;
        if(frameType == Promotion.FrameType.BOARD && orientation == Promotion.Orientation.PORTRAIT) {
            idString = "promotion_activity_banner_list_default";
        }
        else if(frameType == Promotion.FrameType.BOARD && orientation == Promotion.Orientation.LANDSCAPE) {
            idString = "promotion_activity_banner_list_default_landscape";
        }
        else if(frameType == Promotion.FrameType.POSTER && orientation == Promotion.Orientation.PORTRAIT) {
            idString = "promotion_activity_full_banner_default";
        }
        else if(frameType == Promotion.FrameType.POSTER && orientation == Promotion.Orientation.LANDSCAPE) {
            idString = "promotion_activity_full_banner_default_landscape";
        }
        else if(frameType == Promotion.FrameType.FULL_BOARD && orientation == Promotion.Orientation.PORTRAIT) {
            idString = "promotion_activity_banner_list_full_default";
        }
        else if(frameType == Promotion.FrameType.FULL_BOARD && orientation == Promotion.Orientation.LANDSCAPE) {
            idString = "promotion_activity_banner_list_full_default_landscape";
        }

        return context.getResources().getIdentifier(idString, "layout", context.getPackageName());
    }

    /**
     * Casting truncates toward zero. At density 1.5, 3 dp is 4.5, giving 4 pixels, and dpFromPx(4)
     * gives 2.67, truncated to 2, so a round trip can lose a unit.
     */
    public int pixel(int d) {
        return (int)(d * density);
    }

    public int dpFromPx(int px) {
        return (int) (px / density);
    }

    /**
     * Reads scaledDensity on each call rather than using the cached density, so the result
     * includes the user's font scale.
     */
    public float spFromPx(int px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public int dp(int dp) {
        return (int) (dp * density);
    }

    public int pxFromDp(int dp) {
        return (int)(dp * density);
    }

    /**
     * The view must already have layout params, since both assignments write into
     * getLayoutParams() directly.
     */
    public void setSize(View v, Integer width, Integer height) {
        // A given size goes through pixel(): an explicit 50 at density 2 sets 100. A null keeps
        // the current value, which is already in pixels or MATCH_PARENT/WRAP_CONTENT.
        if (width != null) v.getLayoutParams().width = pixel(width);
        if (height != null) v.getLayoutParams().height = pixel(height);
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the older
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
