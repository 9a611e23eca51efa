/*
 * Enumerates SDK error kinds, each carrying a fixed negative integer code from -1000 to -1007 that
 * getValue returns.
 */
package com.linecorp.games.MarketingTracking.data;

public enum MKTErrorCode {
    NetworkUnavailable(-1000),
    InvalidServer(-1001),
    InvalidParameter(-1002),
    TrackingLinkNotFound(-1003),
    AlreadyInitiallize(-1004),
    InvalidTrackingLink(-1005),
    InvalidTrackingLinkResponse(-1006),
    CannotUseInstallReferrer(-1007);

    private final int value;

    MKTErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
