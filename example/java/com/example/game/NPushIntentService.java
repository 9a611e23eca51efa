/*
 * Collects every registration, unregistration, error and message callback the push base service
 * makes, in a static list the game thread can poll while callbacks run on a service thread. last
 * and count scan that list by callback name. Nothing clears the list, so counts add up over the
 * whole run, and PushPart checks totals such as a second onRegistered after a key reset.
 */
package com.example.game;

import android.content.Context;
import android.content.Intent;

import com.nhn.npush.BaseIntentService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's push intent service: what an app writes for push. Push finds it by name, the app's
 * package + ".NPushIntentService" (so it lives in the app's package); it keeps each callback's
 * arguments for the game to show.
 */
public class NPushIntentService extends BaseIntentService {

    /** One callback as it came: its name, its text argument and the message type (16 NNI, 17 GCM). */
    public static final class Call {
        public final String callback;
        public final String value;
        public final int type;

        Call(String callback, String value, int type) {
            this.callback = callback;
            this.value = value;
            this.type = type;
        }

        @Override
        public String toString() {
            return callback + "(" + value + ", " + type + ")";
        }
    }

    /** Every callback so far, in order. */
    public static final List<Call> calls = new CopyOnWriteArrayList<Call>();

    /**
     * Android creates services through a public no-argument constructor.
     */
    public NPushIntentService() {
        super();
    }

    /** The last call of the callback, or null. */
    public static Call last(String callback) {
        // Walks backwards so that the most recent match wins. For example, after two registrations
        // it returns the second registration id.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).callback.equals(callback)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /** How many times the callback ran. */
    public static int count(String callback) {
        // Counts across the whole run, since calls is never cleared.
        int count = 0;
        for (Call call : calls) {
            if (call.callback.equals(callback)) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onRegistered(Context context, String registrationId, int messageType) {
        calls.add(new Call("onRegistered", registrationId, messageType));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId, int messageType) {
        calls.add(new Call("onUnregistered", registrationId, messageType));
    }

    @Override
    protected void onRegistrationError(Context context, String errorMessage, int messageType) {
        calls.add(new Call("onRegistrationError", errorMessage, messageType));
    }

    @Override
    protected void onMessageReceived(Context context, Intent intent, String contentFromGCM, int messageType) {
        // Only the content string and type are kept; the intent itself is dropped.
        calls.add(new Call("onMessageReceived", contentFromGCM, messageType));
    }
}
