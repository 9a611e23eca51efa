/*
 * Holds shared MKTError instances that pair six of the MKTErrorCode values with display messages,
 * so callers can report an error by reference instead of building a new one. The fields are
 * static, so the Lombok @Data annotation generates no accessors for them.
 */
package com.linecorp.games.MarketingTracking.data;

import lombok.Data;

@Data
public class MKTErrors {
    public static MKTError STATUS_NETWORK_UNAVAILABLE = new MKTError(MKTErrorCode.NetworkUnavailable, "Network Unavailable");
    public static MKTError STATUS_INVALID_SERVER = new MKTError(MKTErrorCode.InvalidServer, "Invalid dServer");
    public static MKTError STATUS_INVALID_PARAMETER = new MKTError(MKTErrorCode.InvalidParameter, "Invalid Parameter");
    public static MKTError STATUS_TRACKING_LINK_NOT_FOUND = new MKTError(MKTErrorCode.TrackingLinkNotFound, "Tracking Link Not Found");
    public static MKTError STATUS_INVALID_TRACKING_LINK = new MKTError(MKTErrorCode.InvalidTrackingLink, "Invalid Tracking Link");
    public static MKTError STATUS_INVALID_TRACKING_LINK_RESPONSE = new MKTError(MKTErrorCode.InvalidTrackingLinkResponse, "Invalid Tracking Link Response");
}
