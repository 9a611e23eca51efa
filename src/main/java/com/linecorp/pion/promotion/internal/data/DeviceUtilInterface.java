/*
 * Contract for reading device facts: country code for a context, model name, display scale, and
 * screen size in pixels.
 */
package com.linecorp.pion.promotion.internal.data;

import android.content.Context;
import android.graphics.Point;

public interface DeviceUtilInterface {
    String getCountryCode(Context context);

    String getDeviceModel();

    float getScale();

    Point getScreenPixels();
}
