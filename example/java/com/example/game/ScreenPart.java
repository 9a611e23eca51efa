/*
 * Exercises the promotion UI. It registers a UI configuration from a file and a bad inline one,
 * registers a page-event handler, then triggers lobby/login and steps through the screens that
 * start. Each screen is reached by taking the next started-activity intent from the Robolectric
 * application shadow, building PromotionActivity from it, and finding views by id through UITools.
 * Every trigger gets its own thread-safe list filled by callback(), so the first run, a second run
 * after "Don't show today", and an unknown trigger can be compared. It relies on PromotionPart
 * having initialized the SDK.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.internal.util.UITools;
import com.linecorp.pion.promotion.ui.PromotionActivity;

import org.robolectric.Robolectric;

import stubs.promotion.PromotionBackend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's promotion screen: UI configuration, a page-event handler, and a trigger whose two
 * promotions (a poster, then a board) are shown and closed.
 */
final class ScreenPart {

    private ScreenPart() {
    }

    static void play(Activity activity) throws Exception {
        PromotionManager manager = PromotionManager.sharedInstance();
        manager.registerUIConfigurationFile(activity, "promotion_ui.json");
        GameExample.print("registerUIConfigurationFile promotion_ui.json -> ok");
        // The log count is taken before the bad configuration so the wait sees only the new entry.
        // For example, with 3 logs already kept, the new one is logs().get(3).
        int logs = PromotionBackend.logs().size();
        try {
            // If no ConfigurationException is thrown, nothing is printed here and the run carries
            // on.
            manager.registerUIConfiguration(activity, "{\"BOARD\":{\"header\":{\"height\":\"tall\"}},\"POSTER\":{}}");
        } catch (ConfigurationException e) {
            GameExample.print("registerUIConfiguration with a bad height -> ConfigurationException: " + e.getMessage());
        }
        GameExample.await(() -> PromotionBackend.logs().size() > logs, 10000);
        // The ternary avoids get(logs) when the wait timed out with no new log.
        GameExample.print("  the log collector kept " + (PromotionBackend.logs().size() > logs ? PromotionBackend.logs().get(logs) : "nothing"));
        manager.registerWebUIEventHandler((event, data) -> GameExample.print("WebUIEventHandler.handleEvent -> " + event + " " + data));

        // A CopyOnWriteArrayList, because trigger callbacks may be added off the test thread while
        // the wait and print read it.
        List<String> callbacks = new CopyOnWriteArrayList<>();
        manager.triggerChannel(activity, "lobby", "login", callback(callbacks));
        UITools ui = new UITools(activity);
        // Up to two screens are expected. A missing screen returns from the whole part, which
        // skips the repeat trigger and the unknown trigger below.
        for (int shown = 0; shown < 2; shown++) {
            // The host would start the screen; under Robolectric the started intent is taken and
            // the Activity built from it.
            Intent intent = nextScreen(activity);
            if (intent == null) {
                GameExample.print("no promotion screen started; callbacks " + callbacks);
                return;
            }
            PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
            WebView webView = screen.findViewById(ui.getId("webview"));
            // The WebView shadow reports the URL the screen loaded; fetch then reads it directly
            // over the network from the JVM.
            String url = shadowOf(webView).getLastLoadedUrl();
            GameExample.print("screen " + (shown + 1) + ": layout " + screen.findViewById(ui.getId("window")).getTag()
                    + ", checkbox \"" + ((CheckBox) screen.findViewById(ui.getId("show_checkbox"))).getText() + "\"");
            GameExample.print("  WebView loaded " + url);
            GameExample.print("  page: " + fetch(url));
            // Only the first screen gets the configuration check and the claim event. The
            // JavaScript interface comes from the WebView shadow and is called directly, as page
            // script would call it.
            if (shown == 0) {
                TextView box = screen.findViewById(ui.getId("show_checkbox"));
                GameExample.print("  POSTER configuration on the views: close button "
                        + screen.findViewById(ui.getId("close_button")).getLayoutParams().height + " px high, checkbox text #"
                        + Integer.toHexString(box.getCurrentTextColor()).toUpperCase());
                // What the page's button does: PionPromotion.sendEvent('claim', ...)
                ((PromotionActivity.PageEventInterface) shadowOf(webView).getJavascriptInterface(PromotionActivity.JAVASCRIPT_INTERFACE))
                        .sendEvent("claim", "{\"promotionId\":\"spring-poster\"}");
            }
            GameExample.print("  callbacks so far " + callbacks);
            // The box is ticked on the second screen before it closes; the second trigger below
            // then counts how many screens start.
            if (shown == 1) {
                ((CheckBox) screen.findViewById(ui.getId("show_checkbox"))).setChecked(true);
                GameExample.print("  ticked \"Don't show today\" before closing");
            }
            screen.findViewById(ui.getId("close_button")).performClick();
        }
        // Waits for at least two callbacks. A timeout is ignored, and the print shows whatever
        // arrived.
        GameExample.await(() -> callbacks.size() >= 2, 5000);
        GameExample.print("triggerChannel lobby/login -> " + callbacks);

        List<String> again = new CopyOnWriteArrayList<>();
        manager.triggerChannel(activity, "lobby", "login", callback(again));
        Intent first = nextScreen(activity);
        // A null first screen means nothing started within 10 s.
        if (first != null) {
            PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, first).setup().get();
            GameExample.print("triggerChannel lobby/login again today: screen 1 layout " + screen.findViewById(ui.getId("window")).getTag());
            screen.findViewById(ui.getId("close_button")).performClick();
        }
        GameExample.await(() -> again.size() >= 2, 5000);
        // The count is 0 without a first screen; otherwise it is 1 or 2, depending on whether
        // another started intent is already queued. Reading it here takes that queued intent
        // without building its screen.
        GameExample.print("  screens started " + (first == null ? 0 : shadowOf(activity.getApplication()).getNextStartedActivity() == null ? 1 : 2) + ", callbacks " + again);

        List<String> unknown = new CopyOnWriteArrayList<>();
        manager.triggerChannel(activity, "lobby", "no-such-trigger", callback(unknown));
        // Any single callback ends the wait for the unknown trigger.
        GameExample.await(() -> !unknown.isEmpty(), 10000);
        GameExample.print("triggerChannel lobby/no-such-trigger -> " + unknown);
    }

    /**
     * Both callback kinds append one line with code and message to the given list, in arrival
     * order.
     */
    private static TriggerCallback callback(List<String> into) {
        return new TriggerCallback() {
            @Override
            public void onTriggerMessage(int code, String message) {
                into.add("onTriggerMessage " + code + " " + message);
            }

            @Override
            public void onTriggerError(int code, String message) {
                into.add("onTriggerError " + code + " " + message);
            }
        };
    }

    private static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // The same one-element array lets the lambda hand back the intent it took; the result is
        // null after 10 s.
        GameExample.await(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Strips tags and collapses whitespace. For example, "<h1>Hi</h1>\n<p>there</p>"
            // becomes " Hi  \n there ", then " Hi there ", then "Hi there". The body is always
            // decoded as UTF-8.
            return out.toString("UTF-8").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        }
    }
}
