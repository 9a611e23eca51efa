/*
 * Sends the push library's log lines to the Android log under the single tag TAG; the long-named
 * methods (debug, warn, error) only forward to the short ones, so both spellings end in the same
 * calls.
 */
package com.nhn.nni;

import android.util.Log;

/**
 * The push library's log, over {@link android.util.Log} with one tag.
 */
public final class Logger {

    static final String TAG = "NNI";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        // String.valueOf makes the message read "null" when the throwable is null, instead of
        // failing while building it.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void debug(String message) {
        d(message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warn(String message) {
        w(message);
    }

    public static void error(String message) {
        e(message);
    }

    public static void error(String message, Throwable throwable) {
        e(message, throwable);
    }
}
