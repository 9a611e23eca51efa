/*
 * Finds a local IP address by walking every network interface and each of its addresses in the
 * order the platform lists them, skipping loopback ones. The class is used only through its static
 * method, and its private constructor blocks instances.
 */
package com.linecorp.games.MarketingTracking.internal.util;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own network address.
 */
public class MKNetworkUtil {

    private MKNetworkUtil() {
    }

    /**
     * The first non-loopback address of the device's interfaces: an IPv4 one when useIPv4 is true,
     * otherwise an IPv6 one (without its zone suffix). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Any exception from listing interfaces or addresses ends the search and leads to the
            // empty result below.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // An IPv6 scoped address carries a zone after '%', so "fe80::1%wlan0"
                        // becomes "FE80::1"; the hex letters are upper-cased either way.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            // no address is readable: fall through to ""
        }
        return "";
    }
}
