package com.nhn.npush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.game.NPushIntentService;
import com.example.game.push.PushHost;
import com.nhn.PushTesting;
import com.nhn.nni.NNIService;
import com.nhn.nni.network.NNINetworkController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.push.PushStandIn;

/** Subscribe, receive, unsubscribe and keeping the link against the stand-in push servers, driven as the game and the host would. */
@RunWith(RobolectricTestRunner.class)
public class NNIPushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PushTesting.reset();
        PushStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        PushTesting.reset();
    }

    private String subscribe(String targetId) {
        // The call's return value is only the immediate answer. Registration arrives later, so the
        // target id is taken from the recorded callback.
        assertEquals(0, NPushMessaging.NNIMessaging.subscribe(app, "game_push", targetId));
        assertTrue(PushHost.await(() -> NPushIntentService.last("onRegistered") != null
                && NNINetworkController.getInstance().getCurrentNetworkStatus() == 7, 10000));
        return NPushIntentService.last("onRegistered").value;
    }

    @Test
    public void n1SubscribeReachesOnRegisteredWithTheTargetIdTheServerKnows() {
        int keyExchanges = PushStandIn.count("keyExchanges");
        assertEquals("player-1", subscribe("player-1"));
        assertEquals(16, NPushIntentService.last("onRegistered").type);
        assertEquals("game_push", PushStandIn.subscriptions().get("player-1"));
        assertEquals(keyExchanges + 1, PushStandIn.count("keyExchanges"));
        // The target id is also saved under the key NNI Target ID, and the unsubscribe test shows
        // it removed.
        assertEquals("player-1", NPushMessaging.loadValue(app, "NNI Target ID"));
    }

    @Test
    public void n2PushedMessageIsDeliveredAndAckedOnceARepeatIsOnlyAcked() {
        String target = subscribe("player-2");
        String eventId = PushStandIn.push(target, "hello");
        assertTrue(PushHost.await(() -> PushStandIn.acks().contains(eventId + " game_push " + target)
                && NPushIntentService.last("onMessageReceived") != null, 10000));
        assertEquals("hello", NPushIntentService.last("onMessageReceived").value);
        assertEquals(16, NPushIntentService.last("onMessageReceived").type);

        // This push reuses the same event id. The second ack is awaited, and only then is the
        // callback count checked.
        assertEquals(eventId, PushStandIn.push(target, "hello", eventId));
        assertTrue(PushHost.await(() -> PushStandIn.acks().stream().filter(a -> a.startsWith(eventId + " ")).count() == 2,
                10000));
        // The condition is never true, so this just waits 300 ms, giving a wrongly delivered
        // repeat time to show up in the count.
        PushHost.await(() -> false, 300);
        assertEquals(1, NPushIntentService.count("onMessageReceived"));
    }

    @Test
    public void n3UnsubscribeReachesOnUnregisteredAndStopsTheController() {
        String target = subscribe("player-3");
        assertEquals(0, NPushMessaging.NNIMessaging.unsubscribe(app, "game_push"));
        assertTrue(PushHost.await(() -> NPushIntentService.last("onUnregistered") != null, 10000));
        assertEquals(target, NPushIntentService.last("onUnregistered").value);
        assertEquals(16, NPushIntentService.last("onUnregistered").type);
        assertNull(PushStandIn.subscriptions().get(target));
        assertTrue(NNINetworkController.getInstance().isShutdown());
        assertNull(PushHost.service(NNIService.class));
        assertNull(NPushMessaging.loadValue(app, "NNI Target ID"));
    }

    @Test
    public void n4KeyResetSubscribesAgain() {
        subscribe("player-4");
        int subscribes = PushStandIn.count("subscribes");
        // keyReset has to report at least one reset, or no new subscribe could be expected.
        assertTrue(PushStandIn.keyReset() >= 1);
        // The client subscribes again without the game asking, and the game sees this as a second
        // onRegistered.
        assertTrue(PushHost.await(() -> PushStandIn.count("subscribes") == subscribes + 1
                && NPushIntentService.count("onRegistered") == 2, 10000));
        assertEquals("game_push", PushStandIn.subscriptions().get("player-4"));
    }

    @Test
    public void n4PingTimerAsksAHealthCheckAndItsAnswerStartsTheTimerOver() {
        subscribe("player-6");
        int healthChecks = PushStandIn.count("healthChecks");
        // Firing the request-code-1 alarm stands in for the ping timer running out.
        assertTrue(PushHost.fireAlarm(1));
        // Once the health check is answered, no request-code-2 alarm may remain and a
        // request-code-1 alarm must be set again. So the answer restarts the ping timer and leaves
        // no retry pending.
        assertTrue(PushHost.await(() -> PushStandIn.count("healthChecks") == healthChecks + 1
                && PushHost.alarms().stream().noneMatch(a -> shadowOf(a.operation).getRequestCode() == 2), 10000));
        assertTrue(PushHost.alarms().stream().anyMatch(a -> shadowOf(a.operation).getRequestCode() == 1));
    }

    @Test
    public void n4LostNetworkReconnectsThroughTheRetryAlarm() {
        subscribe("player-5");
        int connections = PushStandIn.count("connections");
        int subscribes = PushStandIn.count("subscribes");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // The shadow's active network and the CONNECTIVITY_ACTION broadcast both report a
        // disconnect, and idling the main looper delivers the broadcast before the status is read.
        shadowOf(connectivity).setActiveNetworkInfo(lost);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, NNINetworkController.getInstance().getCurrentNetworkStatus());
        assertFalse(PushStandIn.subscriptions().isEmpty());

        // The original network is restored before the retry alarm fires, so the reconnect can get
        // through.
        shadowOf(connectivity).setActiveNetworkInfo(active);
        assertTrue(PushHost.fireAlarm(2)); // the 10 s fast retry
        // A successful reconnect means one new connection, one new subscribe and status 7 again.
        assertTrue(PushHost.await(() -> PushStandIn.count("connections") == connections + 1
                && PushStandIn.count("subscribes") == subscribes + 1
                && NNINetworkController.getInstance().getCurrentNetworkStatus() == 7, 10000));
        // A push after the reconnect is acked, so the new link carries messages.
        String eventId = PushStandIn.push("player-5", "back");
        assertTrue(PushHost.await(() -> PushStandIn.acks().contains(eventId + " game_push player-5"), 10000));
    }
}
