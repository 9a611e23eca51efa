/*
 * Opens the run: it starts PromotionBackend and TrackingServer, then exercises PromotionManager's
 * shared instance. The steps are version and initialized state, a status call before initialize,
 * initialize with an empty appId and then the real one, status again, and a tracking token. The
 * initialize and status helpers store whichever SDK callback fires in an AtomicReference and wait
 * on it with GameExample.await, which turns each asynchronous call into a printable string. The
 * real initialize registers TrackingPart.DEEPLINKS, whose deferred-deeplink result TrackingPart
 * reads later.
 */
package com.example.game;

import android.app.Activity;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionStatusCallback;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.internal.service.MetadataServiceImpl;
import com.linecorp.pion.promotion.internal.util.PromotionCache;

import java.util.concurrent.atomic.AtomicReference;

import stubs.promotion.PromotionBackend;
import stubs.tracking.TrackingServer;

/**
 * The game's promotion calls: initialize, status, version and tracking token.
 */
final class PromotionPart {

    /**
     * Shared with TrackingPart and BridgePart, which look up the same records on the backend and
     * tracking server by this id.
     */
    static final String APP_ID = "game.example.app";
    static final String USER = "player-returning";

    private PromotionPart() {
    }

    static void play(Activity activity) throws Exception {
        PromotionBackend.start();
        TrackingServer.start();
        PromotionManager manager = PromotionManager.sharedInstance();
        GameExample.print("getVersion -> " + manager.getVersion());
        GameExample.print("isInitialized -> " + manager.isInitialized());
        // Called before any initialize, so whichever callback the SDK gives in that state is
        // printed.
        GameExample.print("getPromotionStatus before initialize -> " + status(activity));

        // The empty appId goes through the same helper, and whatever callback it produces is
        // printed before the real initialize.
        GameExample.print("initialize with an empty appId -> " + initialize(activity, ""));
        GameExample.print("initialize -> " + initialize(activity, APP_ID));
        GameExample.print("isInitialized -> " + manager.isInitialized() + ", promotion domain "
                + PromotionCache.getInstance().getPromotionDomain(activity, Promotion.Phase.RELEASE));
        GameExample.print("getPromotionStatus -> " + status(activity));

        // the tracking ids come from the tracking server after initialize, and go out with the token
        GameExample.await(() -> MetadataServiceImpl.getInstance().getTrackingLinkId() != null, 10000);
        manager.sendTrackingToken(activity, "push-token-" + USER);
        // Nothing else in the run adds tokens before this call, so the first non-empty state means
        // this token arrived.
        GameExample.await(() -> !PromotionBackend.tokens().isEmpty(), 10000);
        GameExample.print("sendTrackingToken -> the promotion server received " + PromotionBackend.tokens());
    }

    private static String initialize(Activity activity, String appId) {
        // The callback may run on another thread; the AtomicReference makes its value visible to
        // the polling thread. null means no outcome yet, so if none comes within 10 s the method
        // returns null, printed as "null".
        AtomicReference<String> outcome = new AtomicReference<>();
        PromotionManager.sharedInstance().initialize(activity, appId, "1.0.0", USER, Promotion.Phase.RELEASE,
                new InitializeCallback() {
                    @Override
                    public void onInitializeSuccess() {
                        outcome.set("onInitializeSuccess");
                    }

                    @Override
                    public void onInitializeError(int code, String message) {
                        outcome.set("onInitializeError " + code + " " + message);
                    }
                }, TrackingPart.DEEPLINKS);
        // If both callbacks fire, the later set overwrites the earlier one, but the wait returns
        // at the first.
        GameExample.await(() -> outcome.get() != null, 10000);
        return outcome.get();
    }

    private static String status(Activity activity) {
        AtomicReference<String> outcome = new AtomicReference<>();
        PromotionManager.sharedInstance().getPromotionStatus(activity, APP_ID, USER, new PromotionStatusCallback() {
            @Override
            public void onSuccess(PromotionStatus promotionStatus) {
                outcome.set("onSuccess " + promotionStatus);
            }

            @Override
            public void onError(int code, String message) {
                outcome.set("onError " + code + " " + message);
            }
        });
        GameExample.await(() -> outcome.get() != null, 10000);
        return outcome.get();
    }
}
