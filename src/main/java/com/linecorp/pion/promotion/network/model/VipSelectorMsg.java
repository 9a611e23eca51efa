/*
 * Plain Lombok message holding the VIP selector answer, with getters, setters, toString and both
 * empty and full constructors for it and its nested Data.
 */
package com.linecorp.pion.promotion.network.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of the VIP selector: the chosen region and geo country (data) and the promotion domain
 * of each region (promotion, region to host name).
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class VipSelectorMsg {
    private Data data;
    /**
     * Values are typed Object, so a reader must check or cast each host name.
     */
    private Map<String, Object> promotion;

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Data {
        private String region;
        private String geoCountry;
        /**
         * Seconds the answer stays valid.
         */
        private Long ttl;
    }
}
