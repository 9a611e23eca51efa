/*
 * Checks the SDK's tracking features once PromotionPart has initialized. It reads the
 * deferred-deeplink result that the first initialize delivered into DEEPLINKS, then initializes
 * again to see whether the tracking server is asked a second time. It then sends a tracking
 * deeplink and reads the body and headers the tracking server recorded, and sends an
 * install-referrer broadcast. Results come back through the shared deeplinks list,
 * TrackingServer's records and Robolectric's ShadowLog.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.TrackingDeeplinkCallback;
import com.linecorp.pion.promotion.internal.service.MetadataServiceImpl;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.tracking.TrackingServer;

/**
 * The game's tracking calls: the deferred deeplink of its initialize, a deeplink it was opened
 * with, and the install-referrer broadcast the store sends.
 */
final class TrackingPart {

    /**
     * Static and shared: PromotionPart's initialize adds its result here before this part runs. It
     * is thread-safe because deeplink callbacks may run off the test thread.
     */
    static final List<String> deeplinks = new CopyOnWriteArrayList<>();

    /** The game's deeplink callback, given to its initialize calls. */
    static final TrackingDeeplinkCallback DEEPLINKS = new TrackingDeeplinkCallback() {
        @Override
        public void onDeeplinkReceived(String deeplink) {
            deeplinks.add("onDeeplinkReceived " + deeplink);
        }

        @Override
        public void onDeeplinkError(int code, String message) {
            deeplinks.add("onDeeplinkError " + code + " " + message);
        }
    };

    private TrackingPart() {
    }

    static void play(Activity activity) throws Exception {
        TrackingServer.start();
        String appId = PromotionPart.APP_ID;
        // No clear happens before this wait, so the first initialize's entry is what it finds.
        GameExample.await(() -> !deeplinks.isEmpty(), 10000);
        GameExample.print("first initialize, deeplink callback -> " + deeplinks + ", tracking ids stored "
                + MetadataServiceImpl.getInstance().getTrackingId() + " / " + MetadataServiceImpl.getInstance().getTrackingLinkId());

        // Cleared so the wait below sees only what the second initialize produces. That wait is
        // just 2 s, because no deeplink callback may come at all.
        deeplinks.clear();
        // Both initialize callbacks are empty; only the deeplink outcome matters here.
        PromotionManager.sharedInstance().initialize(activity, appId, "1.0.0", PromotionPart.USER, Promotion.Phase.RELEASE,
                new InitializeCallback() {
                    @Override
                    public void onInitializeSuccess() {
                    }

                    @Override
                    public void onInitializeError(int code, String message) {
                    }
                }, DEEPLINKS);
        GameExample.await(() -> !deeplinks.isEmpty(), 2000);
        // deferredAsks counts how many times the tracking server was asked for a deferred deeplink
        // for this app across both initialize calls.
        GameExample.print("initialize again -> deeplink callback " + deeplinks + ", deferred deeplink asked "
                + TrackingServer.deferredAsks(appId).size() + " time(s) on this install");

        PromotionManager.sharedInstance().sendTrackingDeeplink(activity,
                Uri.parse("examplegame://shop?item=sword&trackingId=TRK-1001&trackingLinkId=LNK-2001"));
        // get(0) takes the first ack recorded for the app in the run; BridgePart later indexes
        // past a count it takes itself.
        GameExample.await(() -> !TrackingServer.acks(appId).isEmpty(), 10000);
        TrackingServer.Request ack = TrackingServer.acks(appId).get(0);
        GameExample.print("sendTrackingDeeplink -> the tracking server got body " + ack.params + ", X-LGP-Tracking-Id "
                + ack.headers.get("X-LGP-Tracking-Id") + ", X-LGP-Tracking-LinkId " + ack.headers.get("X-LGP-Tracking-LinkId"));

        // setPackage limits the broadcast to this app's own receivers.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=example"));
        // The receiver's work is seen only through its log tag. If the wait times out with no log,
        // the get(0) below throws.
        GameExample.await(() -> !ShadowLog.getLogsForTag("PION_INSTALL_REFERRER").isEmpty(), 2000);
        GameExample.print("install-referrer broadcast -> receiver logged "
                + ShadowLog.getLogsForTag("PION_INSTALL_REFERRER").get(0).msg);
    }
}
