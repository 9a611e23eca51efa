/*
 * Stores the two tracking ids as key-value entries through MetadataDaoImpl under fixed keys. init
 * must run first, since every method goes through the DAO field it sets.
 */
package com.linecorp.pion.promotion.internal.service;

import com.linecorp.pion.promotion.internal.dao.MetadataDaoImpl;

public class MetadataServiceImpl implements MetadataService {
    /**
     * These are the DAO keys; after a rename, values written under the old key are no longer
     * found.
     */
    private static final String TRACKING_ID = "trackingId";
    private static final String TRACKING_LINK_ID = "trackingLinkId";

    private static final MetadataServiceImpl instance = new MetadataServiceImpl();

    private MetadataDaoImpl metadataDao;

    private MetadataServiceImpl() {
    }

    /**
     * Returns the interface type, so callers cannot reach init through it; calling init needs the
     * concrete class.
     */
    public static MetadataService getInstance() {
        return instance;
    }

    public void init(MetadataDaoImpl metadataDao) {
        this.metadataDao = metadataDao;
    }

    @Override
    public void setTrackingId(String trackingId) {
        metadataDao.setValue(TRACKING_ID, trackingId);
    }

    @Override
    public void setTrackingLinkId(String trackingLinkId) {
        metadataDao.setValue(TRACKING_LINK_ID, trackingLinkId);
    }

    @Override
    public String getTrackingId() {
        return metadataDao.getValue(TRACKING_ID);
    }

    @Override
    public String getTrackingLinkId() {
        return metadataDao.getValue(TRACKING_LINK_ID);
    }
}
