/*
 * Per-context display helpers. They convert between dp and pixels using the density captured once
 * in the constructor, size views, map a frame type and orientation to a layout resource, and
 * resolve id resources by name at runtime. Conversions truncate toward zero instead of rounding.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.imagecache.ImageCacheManager;

public class UITools {
    Context context;
    float density = 0;
    ImageCacheManager imageCacheManager = null;

    public UITools(Context context){
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        imageCacheManager = ImageCacheManager.getInstance();
    }

    /**
     * Example: with density 2.75, 10 dp becomes 27.5 and is truncated to 27 pixels.
     */
    public int dp (int sizeInDp){
        return (int) (sizeInDp * density);
    }

    /**
     * Inverse conversion, also truncated: 27 px / 2.75 = 9.8 becomes 9, so a round trip can lose a
     * unit.
     */
    public int dpFromPx (int sizeInPx){
        return (int) (sizeInPx / density);
    }

    public int pixel(int sizeInDp){
        return (int) (sizeInDp * density);
    }

    public int pxFromDp(int sizeInDp) {
        return (int) (sizeInDp * density);
    }
    /**
     * The view must already have layout params. A null argument keeps the current layout value,
     * which is already in pixels or MATCH_PARENT/WRAP_CONTENT.
     */
    public void setSize(View view, Integer width, Integer height){
        // Arguments are in dp and are converted here. The change only takes effect once the view
        // is laid out again.
        if (width != null) view.getLayoutParams().width= pixel(width);
        if (height != null) view.getLayoutParams().height= pixel(height);
    }

    /**
     * A non-null defaultSize wins over parameterSize; both are in dp.
     */
    public int getDefaultPixel(int parameterSize, Integer defaultSize){
        if (defaultSize == null){
            return pixel(parameterSize);
        } else {
            return pixel(defaultSize);
        }
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the older
        // setter.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            view.setBackgroundDrawable(drawable);
        } else{
            view.setBackground(drawable);
        }
    }

    /**
     * Any other combination, including null arguments, leaves layoutName null. For a name that
     * does not exist in the package, getIdentifier returns 0.
     */
    public int getLayoutId(Promotion.FrameType frameType, Promotion.Orientation orientation) {
        String layoutName = null;

        if (frameType == Promotion.FrameType.BOARD && orientation == Promotion.Orientation.PORTRAIT) {
            layoutName = "promotion_activity_banner_list_default";
        } else if (frameType == Promotion.FrameType.BOARD && orientation == Promotion.Orientation.LANDSCAPE) {
            layoutName = "promotion_activity_banner_list_default_landscape";
        } else if (frameType == Promotion.FrameType.POSTER && orientation == Promotion.Orientation.PORTRAIT) {
            layoutName = "promotion_activity_full_banner_default";
        } else if (frameType == Promotion.FrameType.POSTER && orientation == Promotion.Orientation.LANDSCAPE) {
            layoutName = "promotion_activity_full_banner_default_landscape";
        } else if (frameType == Promotion.FrameType.FULL_BOARD && orientation == Promotion.Orientation.PORTRAIT) {
            layoutName = "promotion_activity_banner_list_full_default";
        } else if (frameType == Promotion.FrameType.FULL_BOARD && orientation == Promotion.Orientation.LANDSCAPE) {
            layoutName = "promotion_activity_banner_list_full_default_landscape";
        }

        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public int getId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Uses scaledDensity, which includes the user's font scale and is read on each call, not the
     * density cached by the constructor.
     */
    public float spFromPx(int pixels) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (pixels / scale);
    }
}
