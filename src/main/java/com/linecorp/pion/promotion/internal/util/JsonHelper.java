/*
 * Turns a PromotionStatus into a JSONObject with four fixed keys.
 */
package com.linecorp.pion.promotion.internal.util;

import com.linecorp.pion.promotion.data.PromotionStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON forms of the SDK's public values, as the native bridge hands them on.
 */
public class JsonHelper {
    /**
     * Keys appId, userKey, active and campaignCount are copied straight from the getters; a null
     * promotionStatus fails with NullPointerException.
     */
    public static JSONObject toJson(PromotionStatus promotionStatus) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", promotionStatus.getAppId());
        json.put("userKey", promotionStatus.getUserKey());
        json.put("active", promotionStatus.isActive());
        json.put("campaignCount", promotionStatus.getCampaignCount());
        return json;
    }
}
