package com.linecorp.pion.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.example.game.GameExample;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionStatusCallback;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.service.MetadataServiceImpl;
import com.linecorp.pion.promotion.internal.service.PromotionServiceImpl;
import com.linecorp.pion.promotion.internal.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.internal.util.PromotionCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import stubs.promotion.PromotionBackend;
import stubs.tracking.TrackingServer;

/**
 * Initialize, promotion status and the tracking token against the promotion
 * backend stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest {
    private static final String APP = "game.example.app";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same instance is returned in every test, so state left by an earlier test carries over
     * unless setUp clears it.
     */
    private final PromotionManager manager = PromotionManager.sharedInstance();

    @Before
    public void setUp() throws Exception {
        PromotionBackend.start();
        TrackingServer.start();
        // the service is a sandbox-wide singleton: start each test not initialized
        Field initialized = PromotionServiceImpl.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The field is set on the singleton returned by getInstance, so isInitialized reports
        // false again, as the first test expects.
        initialized.set(PromotionServiceImpl.getInstance(), false);
    }

    /**
     * Returns "success" or the error code as a decimal string, so failures compare against strings
     * such as "-1002"; the app version passed is always "1.0.0".
     */
    private String initialize(String appId, String userKey, Promotion.Phase phase) {
        AtomicReference<String> outcome = new AtomicReference<>();
        manager.initialize(context, appId, "1.0.0", userKey, phase, new InitializeCallback() {
            @Override
            public void onInitializeSuccess() {
                outcome.set("success");
            }

            @Override
            public void onInitializeError(int code, String message) {
                outcome.set(Integer.toString(code));
            }
        });
        // Fails the test if neither callback fires within 10 s; the AtomicReference lets a
        // callback on another thread hand over its answer.
        assertTrue("initialize answered", GameExample.await(() -> outcome.get() != null, 10000));
        return outcome.get();
    }

    /** The PromotionStatus, or the error code as an Integer. */
    private Object status(String appId, String userKey) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        manager.getPromotionStatus(context, appId, userKey, new PromotionStatusCallback() {
            @Override
            public void onSuccess(PromotionStatus promotionStatus) {
                outcome.set(promotionStatus);
            }

            @Override
            public void onError(int code, String message) {
                // The code is boxed as an Integer, so assertEquals(-1003, status(...)) compares
                // two Integers through equals.
                outcome.set(code);
            }
        });
        assertTrue("status answered", GameExample.await(() -> outcome.get() != null, 10000));
        return outcome.get();
    }

    private long vipAsks(String appId) {
        // Counts only the selector requests for this appId, so asks made for other app ids in the
        // shared backend log do not shift the count.
        return PromotionBackend.vipAsks().stream().filter(r -> appId.equals(r.params.get("appId"))).count();
    }

    @Test
    public void initializeResolvesThePromotionDomainThroughTheVipSelector() {
        assertFalse(manager.isInitialized());
        // Before initialize, the status call fails with -1003 instead of answering with a status.
        assertEquals(-1003, status(APP, "player-1"));

        assertEquals("success", initialize(APP, "player-1", Promotion.Phase.RELEASE));

        assertTrue(manager.isInitialized());
        // getVersion reports "2.0.1" even though "1.0.0" was passed, so it is not the app version
        // given to initialize.
        assertEquals("2.0.1", manager.getVersion());
        // Robolectric's locale is en-US: the selector picks region us and its RELEASE domain
        PromotionBackend.Request ask = PromotionBackend.vipAsks().get(PromotionBackend.vipAsks().size() - 1);
        assertEquals("settings.example", ask.host);
        assertEquals("US", ask.params.get("country"));
        PromotionCache cache = PromotionCache.getInstance();
        assertEquals("campaign-us.example", cache.getPromotionDomain(context, Promotion.Phase.RELEASE));
        assertEquals("US", cache.getGeoCountryCode(context, Promotion.Phase.RELEASE));
        // The region string is cached exactly as asserted, per phase, alongside the domain and
        // country from the same answer.
        assertEquals("F;us", cache.getVipRegion(context, Promotion.Phase.RELEASE));
    }

    @Test
    public void statusIsTheServersAnswerForTheAppAndUser() {
        assertEquals("success", initialize(APP, "player-returning", Promotion.Phase.RELEASE));

        // The cast fails if status came back as an error code.
        PromotionStatus status = (PromotionStatus) status(APP, "player-returning");

        // the spring campaign runs for everyone and returning-player for this user; 2019's is over
        assertEquals(APP, status.getAppId());
        assertEquals("player-returning", status.getUserKey());
        assertEquals(2, status.getCampaignCount());
        assertTrue(status.isActive());
    }

    @Test
    public void tokenReachesThePromotionServerWithTheAppsIdentity() {
        assertEquals("success", initialize(APP, "player-token", Promotion.Phase.RELEASE));
        // the tracking ids from the tracking server are stored and sent with the token
        assertTrue(GameExample.await(() -> MetadataServiceImpl.getInstance().getTrackingLinkId() != null, 10000));

        // The token is sent only after the tracking link id is known, so the request can carry
        // both tracking ids.
        manager.sendTrackingToken(context, "token-42");

        // Filtering by the token value ignores tokens sent in other tests; exactly one request
        // must carry this one.
        assertTrue(GameExample.await(() -> tokens("token-42").size() == 1, 10000));
        PromotionBackend.Request token = tokens("token-42").get(0);
        // The token goes to the promotion domain cached by initialize, not to the VIP selector
        // host.
        assertEquals("campaign-us.example", token.host);
        assertEquals(APP, token.params.get("appId"));
        // The app id travels both as a request parameter and as the X-LINEGame-AppId header.
        assertEquals(APP, token.headers.get("X-LINEGame-AppId"));
        assertEquals("player-token", token.params.get("userKey"));
        assertEquals("TRK-1001", token.params.get("trackingId"));
        assertEquals("LNK-2001", token.params.get("trackingLinkId"));
    }

    @Test
    public void advertisingFlagIsTrackingEnabledAndTheServiceIsUnbound() {
        // the advertising-id service answers transaction 2 with its limit-tracking flag: 0, not limited
        Binder adService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The reply is an empty exception header followed by the int 0, which the reader
                // must turn into "tracking enabled", i.e. true.
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
        };
        Application app = (Application) context;
        // Robolectric answers a bindService for this exact intent with the fake binder, so no real
        // services package is needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdService"), adService);

        AtomicReference<Boolean> enabled = new AtomicReference<>();
        PromotionAdvertisingId.getASIdentifierEnabledAsync(context, enabled::set);
        assertTrue(GameExample.await(() -> enabled.get() != null, 5000));
        assertTrue(enabled.get());
        // No connection may stay bound once the answer is delivered.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        AtomicReference<Boolean> older = new AtomicReference<>();
        // The synchronous variant in the util package runs on its own thread and is awaited like
        // the async one; it too must leave nothing bound.
        new Thread(() -> older.set(com.linecorp.pion.promotion.util.PromotionAdvertisingId.getASIdentifierEnabled(context))).start();
        assertTrue(GameExample.await(() -> older.get() != null, 5000));
        assertTrue(older.get());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void imageThatIsNotAnImageFails() {
        // the promotion page answers 200 with HTML, which decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AtomicReference<String> outcome = new AtomicReference<>();
        NetworkManager.getInstance().downloadImage(context, "https://campaign-us.example/promotion/v1/page?appId=" + APP
                + "&promotionId=spring-poster&trigger=login", new NetworkManager.OnNetworkResultListener<Drawable>() {
            @Override
            public void onFail(Exception e) {
                outcome.set("fail");
            }

            @Override
            public void onResult(Drawable result) {
                outcome.set("image");
            }
        });
        assertTrue(GameExample.await(() -> outcome.get() != null, 10000));
        // A body that is not an image must reach onFail, not onResult.
        assertEquals("fail", outcome.get());
    }

    private static List<PromotionBackend.Request> tokens(String token) {
        // Filters by token value so requests from other tests are not counted.
        return PromotionBackend.tokens().stream().filter(r -> token.equals(r.params.get("token"))).collect(Collectors.toList());
    }

    @Test
    public void emptyParametersGiveInvalidParameters() {
        // An empty appId is rejected with -1002 and leaves the manager uninitialized.
        assertEquals("-1002", initialize("", "player-1", Promotion.Phase.RELEASE));
        assertFalse(manager.isInitialized());

        assertEquals("success", initialize(APP, "player-1", Promotion.Phase.RELEASE));
        // After a successful initialize, an empty userKey on status is rejected with the same
        // -1002.
        assertEquals(-1002, status(APP, ""));
    }

    @Test
    public void vipSelectorIsAskedAgainOnlyWhenItsAnswerExpired() {
        // A separate app id keeps this count apart from the asks that other tests make for APP.
        String app = "test.promotion.app";
        assertEquals("success", initialize(app, "tester-1", Promotion.Phase.RELEASE));
        long asked = vipAsks(app);

        assertEquals("success", initialize(app, "tester-1", Promotion.Phase.RELEASE));
        // The second initialize within the TTL adds no ask to the count.
        assertEquals("a fresh answer is reused", asked, vipAsks(app));

        // the answer's ttl (43200 s from stubs/data/promotion-vip.json) has passed
        PromotionCache cache = PromotionCache.getInstance();
        assertEquals(43200L, (long) cache.getCacheTTL(context, Promotion.Phase.RELEASE));
        // Moving the response time back by exactly the TTL makes now minus response time equal
        // 43200 s, which already counts as expired, so the third initialize asks once more.
        cache.setVipResponseTime(context, System.currentTimeMillis() / 1000L - 43200L, Promotion.Phase.RELEASE);
        assertEquals("success", initialize(app, "tester-1", Promotion.Phase.RELEASE));
        assertEquals(asked + 1, vipAsks(app));
    }

    @Test
    public void serverAndNetworkFailuresMapToTheirCodes() {
        assertEquals("success", initialize(APP, "player-1", Promotion.Phase.RELEASE));

        // the server knows no campaign of this app: it answers 404
        assertEquals(-1001, status("unknown.app", "player-1"));

        // the cached promotion domain cannot be reached
        PromotionCache.getInstance().setPromotionDomain(context, "unreachable.invalid", Promotion.Phase.RELEASE);
        // A connection failure maps to -1000, distinct from the server's 404 mapping to -1001.
        assertEquals(-1000, status(APP, "player-1"));
    }
}
