package com.example.game;

import android.app.Activity;

import com.example.game.push.PushHost;
import com.nhn.npush.NPushMessaging;

import stubs.push.PushStandIn;

/**
 * The game's push calls: subscribe, one message pushed by the stand-in push server, unsubscribe.
 * The game's {@link NPushIntentService} gets the callbacks; {@link PushHost} plays the system's
 * part of starting services.
 */
final class PushPart {

    static final String SERVICE = "game_push";

    private PushPart() {
    }

    static void play(Activity activity) {
        PushStandIn.start();

        int asked = NPushMessaging.NNIMessaging.subscribe(activity, SERVICE, null);
        GameExample.print("push subscribe(" + SERVICE + ") -> " + asked);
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
        if (PushHost.await(() -> NPushIntentService.last("onMessageReceived") != null
                && PushStandIn.acks().stream().anyMatch(ack -> ack.startsWith(eventId + " ")), 15000)) {
            NPushIntentService.Call message = NPushIntentService.last("onMessageReceived");
            GameExample.print("push onMessageReceived(message=" + message.value + ", type=" + message.type
                    + "); the push server has the ack of " + eventId);
        } else {
            GameExample.print("push: no onMessageReceived");
        }

        NPushMessaging.NNIMessaging.unsubscribe(activity, SERVICE);
        if (PushHost.await(() -> NPushIntentService.last("onUnregistered") != null, 15000)) {
            NPushIntentService.Call unregistered = NPushIntentService.last("onUnregistered");
            GameExample.print("push onUnregistered(targetId=" + unregistered.value + ", type=" + unregistered.type
                    + ")");
        } else {
            GameExample.print("push: no onUnregistered");
        }
        PushHost.reset();
    }
}
