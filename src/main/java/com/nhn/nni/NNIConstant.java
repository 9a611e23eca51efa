/*
 * Holds the fixed lookup server endpoint and the push server endpoint from the last lookup answer,
 * and builds each InetSocketAddress only when first asked for, caching it in a public volatile
 * field. setServerHost stores a new name and port and clears the cached push address, so the next
 * getServerHost builds it from the new values. Other code may set the public fields back to null
 * to force a fresh build. The synchronized getters and setter keep name, port and cached address
 * in step with one another.
 */
package com.nhn.nni;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The push client's constants and the server addresses it uses. The lookup server is fixed; the
 * push server is the one the lookup server named. The resolved addresses are a cache that closing
 * the socket drops; the push server's name and port stay until the next lookup answer.
 */
public final class NNIConstant {

    /** Library version sent in the push server connect request. */
    public static final String VERSION_NAME = "1.0.0";

    /** The lookup server (the hosts setting points this name at the stand-in). */
    public static final String LOOKUP_SERVER_HOST = "nni-lookup.example";
    public static final int LOOKUP_SERVER_PORT = 8100;

    public static volatile InetSocketAddress lookupServerAddress = null;
    public static volatile InetSocketAddress nPushServerAddress = null;

    /** The push server from the last lookup answer. */
    private static volatile String nPushServerName = null;
    private static volatile int nPushServerPort = 0;

    /** Holds of the push service's wake lock that are not released yet. */
    public static final AtomicInteger wakeLockRefCount = new AtomicInteger(0);

    private NNIConstant() {
    }

    public static synchronized InetSocketAddress getLookupServerHost() {
        if (lookupServerAddress == null) {
            // The InetSocketAddress(String, int) constructor tries to resolve the host name at
            // once, so the cached field keeps that one result until it is set back to null.
            lookupServerAddress = new InetSocketAddress(LOOKUP_SERVER_HOST, LOOKUP_SERVER_PORT);
        }
        return lookupServerAddress;
    }

    /** The push server's address, or null before a lookup answer named one. */
    public static synchronized InetSocketAddress getServerHost() {
        if (nPushServerAddress == null && nPushServerName != null) {
            nPushServerAddress = new InetSocketAddress(nPushServerName, nPushServerPort);
        }
        return nPushServerAddress;
    }

    /** Keeps the push server named by the lookup answer; null forgets it. */
    public static synchronized void setServerHost(String name, int port) {
        nPushServerName = name;
        nPushServerPort = port;
        nPushServerAddress = null;
    }

    public static int getTargetSdkVersion(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Zero stands for no application info.
        return info == null ? 0 : info.targetSdkVersion;
    }
}
