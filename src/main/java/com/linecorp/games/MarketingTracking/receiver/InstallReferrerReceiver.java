/*
 * Receives install-referrer broadcasts and only writes a debug log under the PION_INSTALL_REFERRER
 * tag. Which message is logged depends on whether the tracking cache still reports a first launch;
 * the intent's contents are not read.
 */
package com.linecorp.games.MarketingTracking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.games.MarketingTracking.internal.util.LGMarketingTrackingCache;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        // The first-launch flag comes from the shared LGMarketingTrackingCache singleton, which
        // reads it with the broadcast's context.
        boolean isFirstLaunch = LGMarketingTrackingCache.getInstance().isFirstLaunch(context);

        if (!isFirstLaunch) {
            message = "InstallReferrerReceiver already used";
        } else {
            message = "Do not use InstallReferrerReceiver";
        }

        Log.d("PION_INSTALL_REFERRER", message);
    }
}
