/*
 * Plain data holder whose getters, builder, toString and both constructors are generated by
 * Lombok. The no-argument constructor leaves active false, campaignCount 0 and the strings null.
 */
package com.linecorp.pion.promotion.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The promotion server's status of one app and user: how many of the app's campaigns are running
 * for the user, and whether any is.
 */
@Builder
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PromotionStatus {
    private String appId;
    private String userKey;
    private boolean active;
    private int campaignCount;
}
