/*
 * Stand-in: the outside NELO2 log-report SDK's entry that push calls; it writes to the Android log.
 */
package com.nhncorp.nelo2.android;

import android.util.Log;

/**
 * Stand-in of the outside NELO2 log-report SDK's entry {@code com.nhncorp.nelo2.android.p}, which
 * the push code calls to report an error. The real SDK sends the report to the NELO collector; this
 * stand-in writes it to the Android log under the tag "NELO".
 */
public final class p {

    private p() {
    }

    /** Reports an error: the log project, the exception, an error code and a message. */
    public static void a(String project, Throwable throwable, String errorCode, String message) {
        Log.e("NELO", project + " " + errorCode + ": " + message, throwable);
    }
}
