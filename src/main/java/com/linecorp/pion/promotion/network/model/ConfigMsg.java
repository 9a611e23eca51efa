package com.linecorp.pion.promotion.network.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings answered by the promotion server, kept in memory by PromotionCache.
 */
@Getter
@Setter
@ToString
public class ConfigMsg {
    private Map<String, String> config;
}
