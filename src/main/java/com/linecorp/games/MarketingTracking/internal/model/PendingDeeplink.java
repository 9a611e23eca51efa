/*
 * Lombok value holder for a deep link Uri plus a flag marking it pending.
 */
package com.linecorp.games.MarketingTracking.internal.model;

import android.net.Uri;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class PendingDeeplink {
    Uri deeplink;
    boolean isPending;
}
