package com.linecorp.pion.promotion.network.model;

/**
 * Settings answered by the promotion server, kept in memory by PromotionCache.
 */
public class ConfigMsg {
}
