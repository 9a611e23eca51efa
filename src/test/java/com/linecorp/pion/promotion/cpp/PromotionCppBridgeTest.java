/*
 * Calls PromotionCppBridge's static entry points with a peer id and per-call request ids, and
 * reads the answers that NativeGameShadow records as strings such as
 * "callback_onInitializeSuccess(77, 1)". awaitCall polls those records by prefix, and setUp clears
 * them so only this test's calls match. One test chains initialize, status, handler registration
 * by class name, a channel trigger walked screen by screen, and UI-configuration validation; they
 * must run in that order, since each later call needs the initialized state.
 */
package com.linecorp.pion.promotion.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.example.game.GameExample;
import com.example.game.NativeGameShadow;
import com.linecorp.pion.promotion.internal.channel.WebUIEventHandler;
import com.linecorp.pion.promotion.internal.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.internal.util.PromotionCache;
import com.linecorp.pion.promotion.internal.util.UITools;
import com.linecorp.pion.promotion.ui.PromotionActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.promotion.PromotionBackend;

/**
 * Each PromotionCppBridge call runs its job and answers the native side (stood in by
 * NativeGameShadow) through callback_* with the peer and the caller's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.linecorp.pion.promotion.cpp"}, shadows = {NativeGameShadow.class})
public class PromotionCppBridgeTest {
    private static final String APP = "game.example.app";
    private static final String USER = "player-vip";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A page-event handler class the native side names. */
    public static class NativeHandler {
        /**
         * Static because the bridge is given only the class name, so the test holds no instance to
         * read events from; it is cleared just before the trigger.
         */
        static final List<String> EVENTS = new ArrayList<>();

        public void handleEvent(String event, String data) {
            EVENTS.add(event + " " + data);
        }
    }

    @Before
    public void setUp() throws Exception {
        PromotionBackend.start();
        NativeGameShadow.CALLS.clear();
        // Every answer carries this peer as its first argument, hence the 77 in each expected
        // string.
        PromotionCppBridge.registerPeerClass(77);
    }

    private String awaitCall(String prefix) {
        assertTrue(prefix, GameExample.await(() -> NativeGameShadow.find(prefix) != null, 10000));
        return NativeGameShadow.find(prefix);
    }

    @Test
    public void bridgeAnswersTheNativeSide() throws Exception {
        PromotionCppBridge.initialize(app, APP, "1.0.0", USER, "RELEASE", 1, 2);
        // The callback echoes 1, the first of the two trailing ids passed to initialize.
        assertEquals("callback_onInitializeSuccess(77, 1)", awaitCall("callback_onInitialize"));

        PromotionCppBridge.getPromotionStatus(app, APP, USER, 3);
        String status = awaitCall("callback_onPromotionStatus");
        String prefix = "callback_onPromotionStatusSuccess(77, 3, ";
        assertTrue(status, status.startsWith(prefix));
        // Cutting off the prefix and the closing parenthesis leaves the status JSON.
        JSONObject json = new JSONObject(status.substring(prefix.length(), status.length() - 1));
        assertEquals(USER, json.getString("userKey"));
        assertEquals(PromotionBackend.runningCampaigns(APP, USER).size(), json.getInt("campaignCount"));

        assertTrue(PromotionCppBridge.registerWebUIEventHandlerClass(app, NativeHandler.class.getName()).isSuccess());
        WebUIEventHandler registered = PionPRWebUIEventHandlerManager.getHandler();
        assertFalse(PromotionCppBridge.registerWebUIEventHandlerClass(app, "com.example.game.NoSuchHandler").isSuccess());
        // A failed registration leaves the previously registered handler in place.
        assertSame(registered, PionPRWebUIEventHandlerManager.getHandler());
        NativeHandler.EVENTS.clear();

        PromotionCppBridge.triggerChannel(app, "lobby", "login", 4);
        UITools ui = new UITools(app);
        Intent[] next = new Intent[1];
        // Closing one screen starts the next, so the loop builds each started screen, sends it one
        // page event and closes it; it stops when no screen starts within 3 s.
        while (GameExample.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 3000)) {
            PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, next[0]).setup().get();
            ((PromotionActivity.PageEventInterface) shadowOf((WebView) screen.findViewById(ui.getId("webview")))
                    .getJavascriptInterface(PromotionActivity.JAVASCRIPT_INTERFACE)).sendEvent("claim", "{}");
            screen.findViewById(ui.getId("close_button")).performClick();
        }
        List<String> trigger = new ArrayList<>();
        for (String call : NativeGameShadow.CALLS) {
            if (call.startsWith("callback_onTriggerMessage(77, 4, ")) {
                // Splitting on ", " keeps the third field, the code:
                // "callback_onTriggerMessage(77, 4, 1001, ..." gives "1001".
                trigger.add(call.split(", ")[2]);
            }
        }
        // Two screens give the two codes, and each screen's page event reaches the named handler
        // class.
        assertEquals(List.of("1001", "1002"), trigger);
        assertEquals(List.of("claim {}", "claim {}"), NativeHandler.EVENTS);

        Result bad = PromotionCppBridge.registerUIConfiguration(app, "{\"POSTER\":{}}");
        assertFalse(bad.isSuccess());
        // A configuration without a BOARD section is rejected with a message that names it.
        assertTrue(bad.getMessage(), bad.getMessage().contains("BOARD"));
    }

    @Test
    public void badPhaseNameThrowsBeforeAnythingStarts() {
        // The phase name must match the constant's case exactly; "release" throws before any work
        // is started.
        assertThrows(IllegalArgumentException.class,
                () -> PromotionCppBridge.initialize(app, APP, "1.0.0", "player-bad-phase", "release", 1, 2));
        // A short pause gives any stray asynchronous work time to show up before the checks that
        // nothing happened.
        GameExample.await(() -> false, 300);
        assertNotEquals("player-bad-phase", PromotionCache.getInstance().getUserKey());
        assertNull(NativeGameShadow.find("callback_onInitialize"));
    }
}
