/*
 * Reads and writes the tracking ids that PromotionServiceImpl adds to its token requests.
 */
package com.linecorp.pion.promotion.internal.service;

/**
 * Tracking ids of this install, kept for the requests that send them.
 */
public interface MetadataService {
    void setTrackingId(String trackingId);

    void setTrackingLinkId(String trackingLinkId);

    String getTrackingId();

    String getTrackingLinkId();
}
