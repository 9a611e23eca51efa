/*
 * Keeps the app's values in a private preference file, makes a per-install device id there, and
 * turns an app's subscribe or unsubscribe call into an intent to the push service in the app's own
 * package. Subscribing checks the push setup first and remembers the service name. It then starts
 * the service with the service id, the package name, an app PendingIntent and an optional target
 * id. The outcome reaches the app later by broadcast, not through the return code, which only
 * tells whether the request was handed over.
 */
package com.nhn.npush;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIIntent;

import java.util.UUID;

/**
 * The app's entry to push: values kept for the app, its device id, and the NNI subscription.
 */
public class NPushMessaging {

    static final String PREFERENCES = "com.nhn.npush";

    public static void saveValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // A null value removes the key, so loadValue answers null for it again; apply writes in
        // the background.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static String loadValue(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * This install's device id for the message type (16 NNI, 17 GCM): made once, then kept.
     */
    public static String getDeviceId(Context context, int messageType) {
        String key = "Device ID " + messageType;
        String id = loadValue(context, key);
        if (id == null) {
            // A random UUID without dashes, 32 hex characters, kept under one key per message
            // type, for example "Device ID 16".
            id = UUID.randomUUID().toString().replace("-", "");
            saveValue(context, key, id);
        }
        return id;
    }

    /**
     * The NNI (socket push) subscription of the app: requests go to the push service, and the app
     * learns the outcome in its {@link BaseIntentService}.
     */
    public static class NNIMessaging {

        /**
         * Subscribes the app to the push service {@code serviceName}, under {@code targetId} or, when
         * null, the device id. Answers 0 when the request went to the push service, or the failing
         * code of {@link NPushCheckDevice#checkNpushSetup(Context)} (1, 2, 3) when the app's manifest
         * is not set up for push, or -1 when the request could not be made.
         */
        public static int subscribe(Context context, String serviceName, String targetId) {
            int setup = NPushCheckDevice.checkNpushSetup(context);
            if (setup != 0) {
                Logger.e("NNIMessaging.subscribe(): push setup incomplete, code " + setup + "; not subscribed");
                return setup;
            }
            if (serviceName == null || serviceName.length() == 0) {
                Logger.e("NNIMessaging.subscribe(): no service name");
                return -1;
            }
            // Saved before the request goes out, even if starting the service then fails.
            saveValue(context, "NNI Service Name", serviceName);
            Intent request = request(context, NNIIntent.ACTION_REGISTER, serviceName);
            // An immutable broadcast PendingIntent whose creator package the service reads only
            // when the packageName extra is missing.
            request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            // An empty target is left out, so the service falls back to the device id.
            if (targetId != null && targetId.length() > 0) {
                request.putExtra("targetId", targetId);
            }
            return start(context, request);
        }

        /**
         * Ends the app's subscription to the push service {@code serviceName}; the app's
         * {@link BaseIntentService#onUnregistered} follows. Answers 0 when the request went out, -1
         * when it could not be made.
         */
        public static int unsubscribe(Context context, String serviceName) {
            if (serviceName == null || serviceName.length() == 0) {
                Logger.e("NNIMessaging.unsubscribe(): no service name");
                return -1;
            }
            return start(context, request(context, NNIIntent.ACTION_UNREGISTER, serviceName));
        }

        private static Intent request(Context context, String action, String serviceName) {
            // Bound to the app's own package, so the push service it reaches is the one inside
            // this app.
            Intent request = new Intent(action).setPackage(context.getPackageName());
            request.putExtra("serviceId", serviceName);
            request.putExtra("packageName", context.getPackageName());
            return request;
        }

        private static int start(Context context, Intent request) {
            try {
                // startService throws, for example, IllegalStateException when background starts
                // are not allowed, or SecurityException; both are RuntimeExceptions and give -1.
                context.startService(request);
                return 0;
            } catch (RuntimeException e) {
                Logger.e("NNIMessaging: the push service could not be started", e);
                return -1;
            }
        }
    }
}
