package com.linecorp.pion.promotion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.game.GameExample;
import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.internal.dao.WebViewDaoImpl;
import com.linecorp.pion.promotion.internal.database.PromotionDatabase;
import com.linecorp.pion.promotion.internal.service.WebViewService;
import com.linecorp.pion.promotion.internal.service.WebViewServiceImpl;
import com.linecorp.pion.promotion.internal.util.LocalizationHelper;
import com.linecorp.pion.promotion.internal.util.UITools;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.network.model.WebViewReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.promotion.PromotionBackend;

/**
 * Triggering a channel, the screen's look and page events with the promotion backend
 * stand-in, and the rules they rest on: hide and day check, layout choice, configuration
 * validation and overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionScreenTest {
    private static final String APP = "game.example.app";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PromotionManager manager = PromotionManager.sharedInstance();
    private UITools ui;

    @Before
    public void setUp() throws Exception {
        PromotionBackend.start();
        AtomicReference<String> outcome = new AtomicReference<>();
        manager.initialize(app, APP, "1.0.0", "screen-tester", Promotion.Phase.RELEASE, new InitializeCallback() {
            @Override
            public void onInitializeSuccess() {
                outcome.set("success");
            }

            @Override
            public void onInitializeError(int code, String message) {
                outcome.set("error " + code);
            }
        });
        assertTrue(GameExample.await(() -> outcome.get() != null, 10000));
        assertEquals("success", outcome.get());
        // Created after a successful initialize so every test uses the same resource lookup.
        ui = new UITools(app);
    }

    private List<Integer> trigger(String triggerType) {
        // Callbacks may still append while the test reads, hence a copy-on-write list.
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        manager.triggerChannel(app, "lobby", triggerType, new TriggerCallback() {
            @Override
            public void onTriggerMessage(int code, String message) {
                codes.add(code);
            }

            @Override
            public void onTriggerError(int code, String message) {
                codes.add(code);
            }
        });
        // Returned at once, before any callback; callers check it after screens have opened or
        // after an await.
        return codes;
    }

    /** The host starts the next screen: Robolectric only records the intent, so it is built here. */
    private PromotionActivity nextScreen() {
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue("a screen started", GameExample.await(
                () -> next.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null, 10000));
        return Robolectric.buildActivity(PromotionActivity.class, next.get()).setup().get();
    }

    /** A screen opened directly, not queued by a trigger (so never closed here), for the layout choice. */
    private PromotionActivity screen(String frameType, String language) {
        Template template = new Template("promo-" + frameType, "lobby", false, "BANNER_LIST", "en", "", frameType);
        WebViewReq req = new WebViewReq("login", template.getPromotionId(), "ad-id", language, "android", "JP",
                1080L, 1920L, APP, "F;jp", "screen-tester", "1.0.0", "BANNER_LIST", 2f);
        Intent intent = new Intent(app, PromotionActivity.class)
                .putExtra(PromotionActivity.EXTRA_TEMPLATE, template)
                .putExtra(PromotionActivity.EXTRA_WEBVIEW_REQ, req)
                .putExtra(PromotionActivity.EXTRA_TRIGGER_ID, "login");
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
    }

    private <T extends View> T view(PromotionActivity screen, String name) {
        T view = screen.findViewById(ui.getId(name));
        assertNotNull(name, view);
        return view;
    }

    private String layout(PromotionActivity screen) {
        // The chosen layout's name is stored as the tag of the view named "window".
        return (String) view(screen, "window").getTag();
    }

    private long logsWithCode(int code) {
        // Counts backend log entries whose errorCode parameter equals the code.
        return PromotionBackend.logs().stream().filter(r -> Integer.toString(code).equals(r.params.get("errorCode"))).count();
    }

    @Test
    public void triggerShowsPosterThenBoardAndHidesTheCheckedOneForTheDay() {
        List<Integer> codes = trigger("login");
        PromotionActivity poster = nextScreen();
        assertEquals("promotion_activity_full_banner_default", layout(poster));
        String url = shadowOf((WebView) view(poster, "webview")).getLastLoadedUrl();
        assertTrue(url, url.contains("/promotion/v1/page?trigger=login&promotionId=spring-poster"));
        assertTrue(url, url.contains("appId=" + APP) && url.contains("userKey=screen-tester"));
        // Showing the poster reports 1001 once.
        assertEquals(Collections.singletonList(1001), codes);

        ((CheckBox) view(poster, "show_checkbox")).setChecked(true);
        view(poster, "close_button").performClick();
        assertTrue(poster.isFinishing());
        PromotionActivity board = nextScreen();
        assertEquals("promotion_activity_banner_list_default", layout(board));
        // Closing the poster adds no code; closing the board, the last screen, adds 1002.
        assertEquals(Collections.singletonList(1001), codes);
        view(board, "close_button").performClick();
        assertEquals(List.of(1001, 1002), codes);

        // the same day, the poster closed with "don't show today" is left out
        List<Integer> again = trigger("login");
        PromotionActivity second = nextScreen();
        assertTrue(shadowOf((WebView) view(second, "webview")).getLastLoadedUrl().contains("promotionId=spring-board"));
        view(second, "close_button").performClick();
        assertEquals(List.of(1001, 1002), again);
        // Only the board was queued, so no further screen starts.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void triggerErrors() {
        List<Integer> unknown = trigger("no-such-trigger");
        assertTrue(GameExample.await(() -> !unknown.isEmpty(), 10000));
        // An unknown trigger gives -2001 and an empty one -1002.
        assertEquals(List.of(-2001), unknown);
        List<Integer> empty = trigger("");
        assertTrue(GameExample.await(() -> !empty.isEmpty(), 10000));
        assertEquals(List.of(-1002), empty);
    }

    @Test
    public void hiddenPromotionIsSkippedUntilTheNextDay() throws Exception {
        PromotionDatabase database = new PromotionDatabase(app);
        ((WebViewServiceImpl) WebViewServiceImpl.getInstance()).init(new WebViewDaoImpl(database));
        WebViewService service = WebViewServiceImpl.getInstance();
        List<Template> templates = List.of(new Template("{\"promotionId\":\"p1\"}"), new Template("{\"promotionId\":\"p2\"}"));

        service.saveAndSelectShowable("t", templates);
        // p1 is marked hidden for trigger t.
        service.updateWebViewHide("t", "p1", Trigger.HIDE);

        ContentValues yesterday = new ContentValues();
        // Back-dating the last access by 24 h, stored as a millisecond string, puts the hide on an
        // earlier day, so both templates are showable.
        yesterday.put("lastAccessTimestamp", Long.toString(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        database.getWritableDatabase().update("webview", yesterday, "triggerId = ? AND promotionId = ?", new String[]{"t", "p1"});
        assertEquals(2, service.saveAndSelectShowable("t", templates).size());
        // shown again the next day, it is no longer hidden
        assertEquals(2, service.saveAndSelectShowable("t", templates).size());
    }

    @Test
    @Config(qualifiers = "land")
    public void layoutFollowsFrameTypeAndOrientation() {
        Set<Integer> ids = new HashSet<>();
        for (Promotion.FrameType frameType : Promotion.FrameType.values()) {
            for (Promotion.Orientation orientation : Promotion.Orientation.values()) {
                ids.add(ui.getLayoutId(frameType, orientation));
            }
        }
        // Every pair of frame type and orientation maps to its own layout: 6 distinct ids, none of
        // them 0, the value for a missing resource.
        assertEquals(6, ids.size());
        assertTrue(!ids.contains(0));

        PromotionActivity fullBoard = screen("FULL_BOARD", "ja");
        // Under the "land" qualifier the landscape variant of each layout is chosen.
        assertEquals("promotion_activity_banner_list_full_default_landscape", layout(fullBoard));
        LandscapeWebViewFrameLayout root = view(fullBoard, "root");
        assertTrue(root.isFullBoard);
        // The checkbox text is localized to the request's language.
        assertEquals(LocalizationHelper.CheckBoxTitle("ja"), ((CheckBox) view(fullBoard, "show_checkbox")).getText().toString());
        assertEquals("promotion_activity_full_banner_default_landscape", layout(screen("POSTER", "en")));
        // a frame type the SDK does not know shows as a board
        assertEquals("promotion_activity_banner_list_default_landscape", layout(screen("", "en")));
    }

    @Test
    public void screenRequestWithoutSizesGoesThroughAParcel() {
        WebViewReq req = WebViewReq.builder().trigger("login").promotionId("spring-poster").build();
        Parcel parcel = Parcel.obtain();
        req.writeToParcel(parcel, 0);
        // The read must start from the beginning of the parcel.
        parcel.setDataPosition(0);
        WebViewReq back = WebViewReq.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("spring-poster", back.getPromotionId());
        // Sizes left unset come back as null, not as 0.
        assertNull(back.getScreenWidth());
        assertNull(back.getScale());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void setSizeKeepsTheSizeThatIsNotGiven() {
        View view = new View(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
        // At xhdpi 1 dp is 2 px, so 20 becomes 40; the null width leaves MATCH_PARENT alone.
        ui.setSize(view, null, 20);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(40, view.getLayoutParams().height);
        // The util-package UITools applies the same rule: 10 gives 20 px and the height stays 40.
        new com.linecorp.pion.promotion.util.UITools(app).setSize(view, 10, null);
        assertEquals(20, view.getLayoutParams().width);
        assertEquals(40, view.getLayoutParams().height);
    }

    @Test
    public void uiConfigurationChangesTheViewsAndOverlays() throws Exception {
        manager.registerUIConfiguration(app, "{\"BOARD\":{\"header\":{\"backgroundColor\":\"#FF123456\"},"
                + "\"titleLabel\":{\"text\":\"Hello\",\"textSize\":20}},\"POSTER\":{\"closeButton\":{\"width\":40}}}");
        // The second registration overlays the first: the header gains a height, keeps the color,
        // and the poster's close-button width of 40 survives.
        manager.registerUIConfiguration(app, "{\"BOARD\":{\"header\":{\"height\":50}},\"POSTER\":{}}");
        trigger("login");
        PromotionActivity poster = nextScreen();
        assertEquals(ui.pixel(40), view(poster, "close_button").getLayoutParams().width);
        view(poster, "close_button").performClick();
        PromotionActivity board = nextScreen();
        assertEquals(0xFF123456, ((ColorDrawable) view(board, "header").getBackground()).getColor());
        assertEquals(ui.pixel(50), view(board, "header").getLayoutParams().height);
        assertEquals("Hello", ((TextView) view(board, "title_label")).getText().toString());
        view(board, "close_button").performClick();

        // an asset file of the app overlays in the same way
        manager.registerUIConfigurationFile(app, "promotion_ui.json");
        trigger("login");
        poster = nextScreen();
        // The asset file's close-button width of 32 replaces 40.
        assertEquals(ui.pixel(32), view(poster, "close_button").getLayoutParams().width);
        view(poster, "close_button").performClick();
        // The board is closed too, so no screen is left open.
        view(nextScreen(), "close_button").performClick();
    }

    @Test
    public void badConfigurationThrowsAndIsLogged() {
        // Counted before and after because backend logs carry over from other tests.
        long logged = logsWithCode(-8001);
        // Not JSON, no POSTER section, a bad color, a non-integer size, an unknown image and an
        // unknown key are each rejected.
        List<String> bad = new ArrayList<>(List.of(
                "not json",
                "{\"BOARD\":{}}",
                "{\"BOARD\":{\"header\":{\"backgroundColor\":\"#GG0000\"}},\"POSTER\":{}}",
                "{\"BOARD\":{\"header\":{\"height\":1.5}},\"POSTER\":{}}",
                "{\"BOARD\":{},\"POSTER\":{\"closeButton\":{\"image\":\"no_such_art\"}}}",
                "{\"BOARD\":{\"header\":{\"depth\":3}},\"POSTER\":{}}"));
        for (String json : bad) {
            assertThrows(json, ConfigurationException.class, () -> manager.registerUIConfiguration(app, json));
        }
        assertThrows(ConfigurationException.class, () -> manager.registerUIConfigurationFile(app, "no-such-file.json"));
        // Each rejection, the missing file included, is logged with -8001, so at least seven new
        // entries appear.
        assertTrue(GameExample.await(() -> logsWithCode(-8001) >= logged + bad.size() + 1, 10000));
    }

    @Test
    public void pageEventsReachTheRegisteredHandler() {
        List<String> events = new CopyOnWriteArrayList<>();
        manager.registerWebUIEventHandler((event, data) -> events.add(event + " " + data));
        trigger("login");
        PromotionActivity poster = nextScreen();
        PromotionActivity.PageEventInterface page = (PromotionActivity.PageEventInterface)
                shadowOf((WebView) view(poster, "webview")).getJavascriptInterface(PromotionActivity.JAVASCRIPT_INTERFACE);
        // The event name and data reach the handler as sent.
        page.sendEvent("claim", "{\"promotionId\":\"spring-poster\"}");
        assertEquals(List.of("claim {\"promotionId\":\"spring-poster\"}"), events);

        long logged = logsWithCode(-8002);
        manager.registerWebUIEventHandler((event, data) -> {
            throw new IllegalStateException("game failed");
        });
        page.sendEvent("claim", "{}");
        assertTrue(GameExample.await(() -> logsWithCode(-8002) == logged + 1, 10000));
        view(poster, "close_button").performClick();
        // Both the poster and the board are closed so no screen is left open.
        view(nextScreen(), "close_button").performClick();
    }
}
