/*
 * Lombok value holder pairing a deep-link Uri with a pending flag.
 */
package com.linecorp.pion.promotion.model;

import android.net.Uri;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class PendingDeeplink {

    Uri deeplink;
    boolean isPending;

}
