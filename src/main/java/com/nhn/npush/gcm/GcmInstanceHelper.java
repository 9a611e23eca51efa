/*
 * Looks up the app's GCM sender id through a string resource found by name at runtime, so no
 * compile-time resource reference is needed.
 */
package com.nhn.npush.gcm;

import android.content.Context;

/**
 * GCM instance information of the app.
 */
public final class GcmInstanceHelper {

    /** The string resource the Google services build step makes from the app's GCM project. */
    static final String SENDER_ID_RESOURCE = "gcm_defaultSenderId";

    private GcmInstanceHelper() {
    }

    /** The app's GCM sender id, or null when the app has none. */
    public static String getGcmSenderId(Context context) {
        int id = context.getResources().getIdentifier(SENDER_ID_RESOURCE, "string", context.getPackageName());
        // getIdentifier returns 0 when the package has no string resource of that name, and that
        // case maps to null.
        return id == 0 ? null : context.getString(id);
    }
}
