/*
 * Eagerly created singleton that hands advertising-id lookups straight to PromotionAdvertisingId;
 * the answer reaches the caller's listener asynchronously.
 */
package com.linecorp.pion.promotion.internal.service;

import android.content.Context;

import com.linecorp.pion.promotion.internal.util.PromotionAdvertisingId;

/**
 * The device's advertising id, read through PromotionAdvertisingId; "" when Play services do not
 * answer.
 */
public class AdvertisingServiceImpl {
    private static final AdvertisingServiceImpl instance = new AdvertisingServiceImpl();

    private AdvertisingServiceImpl() {
    }

    public static AdvertisingServiceImpl getInstance() {
        return instance;
    }

    public void getAdvertisingId(Context context, PromotionAdvertisingId.OnAdInfoListener<String> listener) {
        // Nothing is cached here: each call starts a new lookup, and PromotionServiceImpl stores
        // the answer in PromotionCache itself.
        PromotionAdvertisingId.getASIdentifierAsync(context, listener);
    }
}
