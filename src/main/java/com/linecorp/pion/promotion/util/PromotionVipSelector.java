/*
 * Keeps the per-phase promotion domain in PromotionCache fresh. The stored response time is
 * compared with the current Unix time against the cached TTL. If the entry is stale, a VIP
 * selection is requested from NetworkManager, and on success the domain, geo country code and
 * region are written back to the cache. A failed request writes nothing, so the previous entries
 * stay in place.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.internal.util.PromotionCache;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;

public class PromotionVipSelector {
    private final String logTag = "PION_VipSelector";

    private volatile static PromotionVipSelector instance;

    private PromotionVipSelector() {
    }

    /**
     * Creates the instance lazily on the first call.
     */
    public static PromotionVipSelector getInstance() {
        if (instance == null) {
            instance = new PromotionVipSelector();
        }

        return instance;
    }

    /**
     * Example: with a TTL of 43200, a last response at 1,000,000 and now 1,040,000, the delta is
     * 40,000, which is below the TTL, so the result is false. At 1,043,200 the delta reaches the
     * TTL and the result is true.
     */
    public boolean needUpdateVipSelectorCache(Context context, Promotion.Phase phase){
        long cacheTtl = PromotionCache.getInstance().getCacheTTL(context, phase);

        long lastResponseTime = PromotionCache.getInstance().getVipResponseTime(context, phase);

        int unixTimestamp = (int)(System.currentTimeMillis()/1000L);

        long responseTimeDelta = unixTimestamp - lastResponseTime;

        if (responseTimeDelta < cacheTtl) {
            return false;
        } else {
            return true;
        }
    }

    public void refreshPromotionDomain(final Context context, final Promotion.Phase phase, final VipSelectorParameter parameter) {
        if (needUpdateVipSelectorCache(context, phase)) {


            NetworkManager.getInstance().getVipDomain(context, phase, parameter,
                    new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
                        @Override
                        public void onResult(VipSelectorMsg result) {
                            // The region picks the domain out of the promotion map. If the region
                            // is not a key there, domain is null, and putString with null removes
                            // the key, so getPromotionDomain then returns EMPTY_STRING.
                            String region = result.getData().getRegion();
                            String domain = (String) result.getPromotion().get(region);
                            PromotionCache.getInstance().setPromotionDomain(context, domain, phase);
                            PromotionCache.getInstance().setGeoCountryCode(context, result.getData().getGeoCountry(), phase);
                            // setVipRegion adds its "F;" prefix, so the stored region differs from
                            // the map key used just above.
                            PromotionCache.getInstance().setVipRegion(context, region, phase);
                        }

                        @Override
                        public void onFail(Exception e) {
                        }
                    });
        }
    }
}
