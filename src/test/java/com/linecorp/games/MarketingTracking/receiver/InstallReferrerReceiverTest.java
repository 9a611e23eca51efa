/*
 * Sends the install-referrer broadcast through Robolectric twice and reads what the receiver
 * logged under the PION_INSTALL_REFERRER tag. The first broadcast goes out while the first-launch
 * flag is still set. The second goes out after the test clears that flag in the shared marketing
 * cache, and each state must give its own log line.
 */
package com.linecorp.games.MarketingTracking.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.linecorp.games.MarketingTracking.internal.util.LGMarketingTrackingCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The install-referrer broadcast reaches the manifest's receiver, which logs by the first-launch flag.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    /**
     * Keeps only the message text of every entry under the tag, in logging order and across both
     * broadcasts, which is why the second check uses contains rather than equals.
     */
    private List<String> messages() {
        return ShadowLog.getLogsForTag("PION_INSTALL_REFERRER").stream().map(log -> log.msg)
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void broadcastIsReceivedAndLogsByFirstLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=test");

        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so the receiver has not run until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Do not use InstallReferrerReceiver"), messages());

        // Clearing the flag in the shared cache is the only thing that changes between the two
        // broadcasts.
        LGMarketingTrackingCache.getInstance().setFirstLaunch(context, false);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages().contains("InstallReferrerReceiver already used"));
    }
}
