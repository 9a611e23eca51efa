/*
 * Takes the push client through subscribe, a message and a repeat of the same event, a key reset
 * from the server, a lost and restored network, and unsubscribe. Each step acts through
 * NPushMessaging, PushStandIn or Android shadows, then waits with PushHost.await. That wait also
 * delivers started services, since nothing else in Robolectric runs the client's services.
 * Outcomes are read from NPushIntentService's recorded calls and PushStandIn's counters, with
 * counts taken before a step and compared after it. PushHost.reset runs on every exit, including
 * the early return when registration fails, so no service survives the run.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.game.push.PushHost;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.npush.NPushMessaging;

import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.push.PushStandIn;

/**
 * The game's push calls: subscribe, one message pushed by the stand-in push server (and the same
 * event again), a key reset and a lost network from the host's side, unsubscribe. The game's
 * {@link NPushIntentService} gets the callbacks; {@link PushHost} plays the system's part of
 * starting services and firing alarms.
 */
final class PushPart {

    /**
     * The same service name is used to subscribe and later to unsubscribe.
     */
    static final String SERVICE = "game_push";

    private PushPart() {
    }

    static void play(Activity activity) {
        PushStandIn.start();

        // subscribe's int return is printed as it is; the registration itself arrives later as
        // onRegistered.
        int asked = NPushMessaging.NNIMessaging.subscribe(activity, SERVICE, null);
        GameExample.print("push subscribe(" + SERVICE + ") -> " + asked);
        // Without a registration id, messages cannot be addressed, so the part stops here but
        // still resets the host.
        if (!PushHost.await(() -> NPushIntentService.last("onRegistered") != null, 15000)) {
            GameExample.print("push: no onRegistered");
            PushHost.reset();
            return;
        }
        NPushIntentService.Call registered = NPushIntentService.last("onRegistered");
        GameExample.print("push onRegistered(targetId=" + registered.value + ", type=" + registered.type
                + "); the push server has " + PushStandIn.subscriptions().get(registered.value) + " for it");

        String eventId = PushStandIn.push(registered.value, "Your daily reward is waiting!");
        GameExample.print("push server sent event " + eventId);
        // Waits for both the app callback and the server's ack. Acks are matched as lines starting
        // with the event id plus a space, so that an id such as 1 does not match 10.
        if (PushHost.await(() -> NPushIntentService.last("onMessageReceived") != null
                && PushStandIn.acks().stream().anyMatch(ack -> ack.startsWith(eventId + " ")), 15000)) {
            NPushIntentService.Call message = NPushIntentService.last("onMessageReceived");
            GameExample.print("push onMessageReceived(message=" + message.value + ", type=" + message.type
                    + "); the push server has the ack of " + eventId);
        } else {
            GameExample.print("push: no onMessageReceived");
        }

        // Resends with the same event id. The wait below looks for a second ack of that id, and
        // the onMessageReceived count shows whether the client passed the repeat on to the app.
        PushStandIn.push(registered.value, "Your daily reward is waiting!", eventId);
        boolean repeatAcked = PushHost.await(() -> PushStandIn.acks().stream()
                .filter(ack -> ack.startsWith(eventId + " ")).count() == 2, 15000);
        // The condition is never true, so this only runs the host for 300 ms, letting a late
        // duplicate callback land before counting.
        PushHost.await(() -> false, 300);
        GameExample.print("push server sent event " + eventId + " again: acked again " + repeatAcked
                + ", onMessageReceived ran " + NPushIntentService.count("onMessageReceived") + " time(s)");

        // Counts are taken before the reset, so success means exactly one more subscribe and a
        // second onRegistered in total, the first having come from the initial subscribe.
        int subscribes = PushStandIn.count("subscribes");
        int keyResets = PushStandIn.keyReset();
        boolean again = PushHost.await(() -> PushStandIn.count("subscribes") == subscribes + 1
                && NPushIntentService.count("onRegistered") == 2, 15000);
        GameExample.print("push server sent a key reset (36359) on " + keyResets + " connection(s): subscribed again "
                + again + ", onRegistered ran " + NPushIntentService.count("onRegistered") + " time(s)");

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // The test sets the active network and broadcasts CONNECTIVITY_ACTION itself. The idle
        // after it runs the client's receiver, so lostStatus reflects the lost network.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(lost);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        shadowOf(Looper.getMainLooper()).idle();
        int lostStatus = NNINetworkController.getInstance().getCurrentNetworkStatus();
        // The connection count is taken while the network is down. The old active network is
        // restored before the alarm fires, so the retry finds a network.
        int connections = PushStandIn.count("connections");
        shadowOf(connectivity).setActiveNetworkInfo(active);
        // fireAlarm returns false when no alarm with this request code is scheduled; reconnected
        // is then false without any wait.
        boolean retried = PushHost.fireAlarm(2); // the host fires the client's retry alarm when its time comes
        boolean reconnected = retried && PushHost.await(() -> PushStandIn.count("connections") == connections + 1
                && NNINetworkController.getInstance().getCurrentNetworkStatus() == 7, 15000);
        GameExample.print("push: network lost (status " + lostStatus + "), back with the retry alarm: reconnected "
                + reconnected + ", the push server has " + PushStandIn.subscriptions().get(registered.value)
                + " for " + registered.value);

        NPushMessaging.NNIMessaging.unsubscribe(activity, SERVICE);
        // After onUnregistered, the callback's id and whether the controller reports shutdown are
        // printed.
        if (PushHost.await(() -> NPushIntentService.last("onUnregistered") != null, 15000)) {
            NPushIntentService.Call unregistered = NPushIntentService.last("onUnregistered");
            GameExample.print("push onUnregistered(targetId=" + unregistered.value + ", type=" + unregistered.type
                    + "); nothing left subscribed, the controller stopped: "
                    + NNINetworkController.getInstance().isShutdown());
        } else {
            GameExample.print("push: no onUnregistered");
        }
        PushHost.reset();
    }
}
