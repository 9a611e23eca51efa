/*
 * Mutable bean of device, app, locale and user-hash strings; Lombok generates the builder, both
 * constructors and every getter and setter, and no field has a default value.
 */
package com.linecorp.pion.promotion.network.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Builder
@Getter
@NoArgsConstructor
@Setter
public class VipSelectorParameter {
    private String osType;
    private String device;
    private String market;
    private String module;
    private String moduleVersion;
    private String mc;

    private String appId;
    private String appVersion;
    private String platformVersion;

    private String lang;
    private String country;

    private String userHash;
}
