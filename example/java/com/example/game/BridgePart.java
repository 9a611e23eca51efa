/*
 * Drives the promotion SDK through the static PromotionCppBridge entry points, the way native game
 * code would, giving each asynchronous call a small numeric id. Outcomes come back as callback_*
 * natives that NativeGameShadow records, so each step waits by polling that record. Synchronous
 * calls return a Result, which the local print formats. The part runs last and reuses APP_ID and
 * the promotion backend and tracking server that PromotionPart started. It calls initialize and
 * waits for its callback before anything else.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.linecorp.pion.promotion.cpp.PromotionCppBridge;
import com.linecorp.pion.promotion.cpp.Result;
import com.linecorp.pion.promotion.internal.util.UITools;
import com.linecorp.pion.promotion.ui.PromotionActivity;

import org.robolectric.Robolectric;

import stubs.promotion.PromotionBackend;
import stubs.tracking.TrackingServer;

/**
 * The native game's calls through PromotionCppBridge. NativeGameShadow stands in for the native
 * side and prints each callback_* that comes back.
 */
final class BridgePart {

    /**
     * Registered with the bridge before any other bridge call in play.
     */
    private static final long PEER = 0x5EED;

    private BridgePart() {
    }

    /** The native side's page-event handler, named to the bridge by its class name. */
    public static class GameEventHandler {
        public void handleEvent(String event, String data) {
            GameExample.print("bridge GameEventHandler.handleEvent -> " + event + " " + data);
        }
    }

    static void play(Activity activity) {
        PromotionCppBridge.registerPeerClass(PEER);
        PromotionCppBridge.initialize(activity, PromotionPart.APP_ID, "1.0.0", "player-vip", "RELEASE", 1, 2);
        // find matches by prefix, so this waits for either callback_onInitializeSuccess or
        // callback_onInitializeError. The boolean that await returns is ignored, so a timeout just
        // moves on.
        GameExample.await(() -> NativeGameShadow.find("callback_onInitialize") != null, 10000);

        // The same prefix wait, so Success, Error or Finalized ends it, whichever is recorded
        // first.
        PromotionCppBridge.getPromotionStatus(activity, PromotionPart.APP_ID, "player-vip", 3);
        GameExample.await(() -> NativeGameShadow.find("callback_onPromotionStatus") != null, 10000);

        // The handler is passed as a class name string, not an instance, so renaming or moving
        // GameEventHandler changes what the bridge is given.
        print("registerWebUIEventHandlerClass", PromotionCppBridge.registerWebUIEventHandlerClass(activity, GameEventHandler.class.getName()));
        PromotionCppBridge.triggerChannel(activity, "lobby", "login", 4);
        UITools ui = new UITools(activity);
        Intent[] next = new Intent[1];
        // Each pass waits up to 5 s for another started activity, and the loop ends only when none
        // arrives in time, so it always costs at least one 5 s wait. The one-element array lets
        // the lambda hand back the intent it found.
        while (GameExample.await(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 5000)) {
            PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, next[0]).setup().get();
            // what the page's button does: PionPromotion.sendEvent('claim', ...)
            ((PromotionActivity.PageEventInterface) shadowOf((WebView) screen.findViewById(ui.getId("webview")))
                    .getJavascriptInterface(PromotionActivity.JAVASCRIPT_INTERFACE)).sendEvent("claim", "{\"from\":\"bridge\"}");
            // Clicking close ends this screen before the loop waits for the next one.
            screen.findViewById(ui.getId("close_button")).performClick();
        }

        print("registerUIConfiguration", PromotionCppBridge.registerUIConfiguration(activity, "{\"BOARD\":{},\"POSTER\":{}}"));
        print("registerUIConfigurationFile", PromotionCppBridge.registerUIConfigurationFile(activity, "promotion_ui.json"));

        // The count is taken before the call, so the new token sits at index tokens. For example,
        // with two tokens already recorded, this call's token is get(2).
        int tokens = PromotionBackend.tokens().size();
        PromotionCppBridge.sendTrackingToken(activity, "bridge-token");
        GameExample.await(() -> PromotionBackend.tokens().size() > tokens, 10000);
        GameExample.print("bridge sendTrackingToken -> the promotion server received " + PromotionBackend.tokens().get(tokens).params);

        // The same before/after count as for tokens: the deeplink's ack is the first one past
        // acks.
        int acks = TrackingServer.acks(PromotionPart.APP_ID).size();
        PromotionCppBridge.sendTrackingDeeplink(activity, "examplegame://shop?item=shield&trackingId=TRK-1001&trackingLinkId=LNK-2001");
        GameExample.await(() -> TrackingServer.acks(PromotionPart.APP_ID).size() > acks, 10000);
        GameExample.print("bridge sendTrackingDeeplink -> the tracking server got " + TrackingServer.acks(PromotionPart.APP_ID).get(acks).params);
    }

    private static void print(String call, Result result) {
        GameExample.print("bridge " + call + " -> Result(" + result.isSuccess() + ", " + result.getMessage() + ")");
    }
}
