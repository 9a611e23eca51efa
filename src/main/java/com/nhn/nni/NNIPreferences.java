package com.nhn.nni;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push service's kept values: the lookup retry backoff and when a decrypt error was last reported.
 */
public final class NNIPreferences {

    static final String NAME = "com.nhn.nni.preferences";
    /** First lookup retry backoff, in ms; each scheduled retry doubles it up to a limit. */
    public static final int DEFAULT_BACKOFF_MS = 3000;

    private NNIPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getBackoff(Context context) {
        // Until setBackoff stores a value, and again after resetBackoff, this yields
        // DEFAULT_BACKOFF_MS.
        return preferences(context).getInt("backoff_ms", DEFAULT_BACKOFF_MS);
    }

    public static void setBackoff(Context context, int backoffMs) {
        // apply() writes to disk in the background, but a read in the same process sees the new
        // value at once.
        preferences(context).edit().putInt("backoff_ms", backoffMs).apply();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    public static long getLastSentDecrypt(Context context) {
        // Zero means no decrypt error report has been stored yet.
        return preferences(context).getLong("last_sent_decrypt", 0L);
    }

    public static void setLastSentDecrypt(Context context, long time) {
        preferences(context).edit().putLong("last_sent_decrypt", time).apply();
    }
}
