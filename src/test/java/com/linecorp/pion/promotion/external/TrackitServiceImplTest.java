package com.linecorp.pion.promotion.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.example.game.GameExample;
import com.linecorp.games.MarketingTracking.data.MKTErrorCode;
import com.linecorp.games.MarketingTracking.internal.util.LGMarketingTrackingCache;
import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.TrackingDeeplinkCallback;
import com.linecorp.pion.promotion.internal.service.MetadataServiceImpl;
import com.linecorp.pion.promotion.internal.model.Result;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.StandInServer;
import stubs.promotion.PromotionBackend;
import stubs.tracking.TrackingServer;

/**
 * The tracking part as the promotion SDK drives it: deferred deeplink on the first launch only,
 * deeplink acks (kept until initialized), and the error codes of each failure.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackitServiceImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per callback invocation; index 2 holds the Result, index 0 the tracking id.
     */
    private final List<Object[]> answers = new ArrayList<>();
    private final TrackitService.TrackitCallback callback =
            (trackingId, trackingLinkId, result) -> answers.add(new Object[]{trackingId, trackingLinkId, result});

    @Before
    public void setUp() throws Exception {
        PromotionBackend.start();
        TrackingServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TrackingServer.start(); // undo any host a test served itself
    }

    private Result<String> initialize(TrackitService service, String appId, Promotion.Phase phase, String userKey) {
        // Cleared first so that entry 0 is this call's answer; "2.0.1" is the value that reaches
        // the server as MKTVersion.
        answers.clear();
        service.initialize(context, appId, phase, userKey, "1.0", "2.0.1", callback);
        assertTrue("no answer for " + appId, GameExample.await(() -> !answers.isEmpty(), 10000));
        @SuppressWarnings("unchecked")
        Result<String> result = (Result<String>) answers.get(0)[2];
        return result;
    }

    @Test
    public void promotionInitializeDeliversDeferredDeeplinkAndSentLinkIsAcked() {
        List<String> deeplinks = new ArrayList<>();
        PromotionManager manager = PromotionManager.sharedInstance();
        // No initialize callback is given; only the deeplink callback is observed here.
        manager.initialize(context, "game.example.app", "1.0.0", "player-3001", Promotion.Phase.RELEASE, null,
                new TrackingDeeplinkCallback() {
                    @Override
                    public void onDeeplinkReceived(String deeplink) {
                        deeplinks.add(deeplink);
                    }

                    @Override
                    public void onDeeplinkError(int code, String message) {
                        deeplinks.add(code + " " + message);
                    }
                });
        assertTrue(GameExample.await(() -> !deeplinks.isEmpty(), 15000));
        // The deferred deeplink carries the tracking ids, which are also stored in the metadata
        // service.
        assertEquals("examplegame://promotion/welcome?campaign=spring&trackingId=TRK-1001&trackingLinkId=LNK-2001",
                deeplinks.get(0));
        assertEquals("TRK-1001", MetadataServiceImpl.getInstance().getTrackingId());
        assertEquals("LNK-2001", MetadataServiceImpl.getInstance().getTrackingLinkId());

        // The link's tracking ids come back as X-LGP-Tracking-Id and X-LGP-Tracking-LinkId headers
        // on the ack, together with the cached userKey.
        manager.sendTrackingDeeplink(context, Uri.parse("examplegame://shop?trackingId=T-3001&trackingLinkId=L-3001"));
        assertTrue(GameExample.await(() -> TrackingServer.acks("game.example.app").stream()
                .anyMatch(ack -> "T-3001".equals(ack.headers.get("X-LGP-Tracking-Id"))
                        && "L-3001".equals(ack.headers.get("X-LGP-Tracking-LinkId"))
                        && "player-3001".equals(ack.params.get("userKey"))), 10000));
    }

    @Test
    public void firstLaunchAsksForTheDeferredDeeplinkOnce() {
        // A userKey with a space and an ampersand checks that encoding survives: the server
        // decodes it back unchanged.
        assertTrue(initialize(new TrackitServiceImpl(), "test.tracking.deferred", Promotion.Phase.BETA, "user one&two").getSuccess());

        // the phase picks the host; the query string carries the cached values, percent-encoded
        List<TrackingServer.Request> asks = TrackingServer.deferredAsks("test.tracking.deferred");
        assertEquals(1, asks.size());
        assertEquals("beta-tracking.example", asks.get(0).host);
        Map<String, String> params = asks.get(0).params;
        assertEquals("user one&two", params.get("userKey"));
        assertEquals("2.0.1", params.get("MKTVersion"));
        // With no advertising id available, an empty value is sent instead of leaving the
        // parameter out.
        assertEquals("", params.get("advertisingId"));
        assertTrue(params.get("fingerprintId").startsWith("android:"));

        // the same install asks no more, and answers nothing
        answers.clear();
        // The flag is now false, so this initialize sends no ask and never calls back; the 1.5 s
        // wait gives it time to prove that.
        new TrackitServiceImpl().initialize(context, "test.tracking.deferred", Promotion.Phase.BETA, "u", "1.0", "2.0.1", callback);
        GameExample.await(() -> false, 1500);
        assertTrue(answers.isEmpty());
        assertEquals(1, TrackingServer.deferredAsks("test.tracking.deferred").size());
        assertFalse(LGMarketingTrackingCache.getInstance().isFirstLaunch(context));
    }

    @Test
    public void deeplinkSentBeforeInitializeIsAckedOnceInitialized() {
        TrackitService service = new TrackitServiceImpl();
        // A deeplink sent before initialize is held; the 300 ms wait shows nothing reaches the
        // server yet.
        service.sendTrackingDeeplink(context,
                Uri.parse("testgame://shop?trackingId=T-9&trackingLinkId=L-9&item=sword&accessId=A-1"));
        GameExample.await(() -> false, 300);
        assertTrue(TrackingServer.acks("test.tracking.ack").isEmpty());

        initialize(service, "test.tracking.ack", Promotion.Phase.STAGING, "player-9");
        assertTrue(GameExample.await(() -> !TrackingServer.acks("test.tracking.ack").isEmpty(), 10000));

        TrackingServer.Request ack = TrackingServer.acks("test.tracking.ack").get(0);
        // The STAGING phase selects its own tracking host.
        assertEquals("staging-tracking.example", ack.host);
        assertEquals("T-9", ack.headers.get("X-LGP-Tracking-Id"));
        assertEquals("L-9", ack.headers.get("X-LGP-Tracking-LinkId"));
        assertEquals("test.tracking.ack", ack.headers.get("X-LINEGame-AppId"));
        // body: cached user and ad id, the link's other parameters, its own accessId kept
        assertEquals("player-9", ack.params.get("userKey"));
        assertEquals("", ack.params.get("advertisingId"));
        assertEquals("sword", ack.params.get("item"));
        assertEquals("A-1", ack.params.get("accessId"));
        // The tracking ids move into headers and are removed from the body, while the link's other
        // parameters stay in it.
        assertFalse(ack.params.containsKey("trackingId"));
        assertFalse(ack.params.containsKey("trackingLinkId"));
    }

    private void assertError(MKTErrorCode code, Result<String> result) {
        assertFalse(result.getSuccess());
        assertEquals(code.getValue(), (int) result.getCode());
        assertNotNull(result.getMessage());
        // A failed initialize reports no tracking id.
        assertNull(answers.get(0)[0]);
    }

    @Test
    public void failuresGiveTheirMktErrorCodes() throws Exception {
        // no link for the app: the server's 404
        assertError(MKTErrorCode.TrackingLinkNotFound,
                initialize(new TrackitServiceImpl(), "test.tracking.none", Promotion.Phase.ALPHA, "u"));
        // each failure is logged to the log collector with its code
        assertTrue(GameExample.await(() -> PromotionBackend.logs().stream().anyMatch(log ->
                "test.tracking.none".equals(log.params.get("appId")) && "-1003".equals(log.params.get("errorCode"))), 10000));
        // bad input
        assertError(MKTErrorCode.InvalidParameter,
                initialize(new TrackitServiceImpl(), "", Promotion.Phase.ALPHA, "u"));

        // a reply without "deeplink", a server error, a dropped connection (first launch each time)
        HttpHandler[] servers = {
                exchange -> StandInServer.reply(exchange, 200, "{\"link\":\"x\"}"),
                exchange -> StandInServer.reply(exchange, 503, "{}"),
                exchange -> exchange.close()};
        // Codes line up with servers by index: a body without "deeplink", HTTP 503, and a closed
        // connection.
        MKTErrorCode[] codes = {MKTErrorCode.InvalidTrackingLinkResponse, MKTErrorCode.InvalidServer,
                MKTErrorCode.NetworkUnavailable};
        for (int i = 0; i < servers.length; i++) {
            // Only the SANDBOX host is replaced, and the SANDBOX phase sends its ask there.
            StandInServer.route(servers[i], "sandbox-tracking.example");
            // The flag is set before every round so each initialize asks again.
            LGMarketingTrackingCache.getInstance().setFirstLaunch(context, true);
            assertError(codes[i], initialize(new TrackitServiceImpl(), "test.tracking.deferred", Promotion.Phase.SANDBOX, "u"));
        }
    }
}
