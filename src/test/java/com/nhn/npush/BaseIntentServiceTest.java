/*
 * Delivers intents to the game's push intent service the way a receiver would and checks which
 * callback each one reaches. deliver is the shared path: runIntentInService takes a wake lock and
 * starts the service named for the app, and the test builds that service once and hands it each
 * started intent. It then waits until the callback count rises and the wake lock is released.
 * tearDown destroys the service before resetting push state, which also clears the recorded calls.
 */
package com.nhn.npush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.example.game.NPushIntentService;
import com.example.game.GameExample;
import com.nhn.PushTesting;
import com.nhn.nni.NNIIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Each intent an app's push intent service gets, delivered as a receiver hands it on
 * (runIntentInService, screen off so the wake lock is taken), reaches its callback with its
 * payload and message type, and the wake lock is released afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first delivery and reused for the rest of the test, so onCreate runs once per
     * test. It is null until the first delivery.
     */
    private ServiceController<NPushIntentService> service;

    @Before
    public void setUp() throws Exception {
        PushTesting.reset();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        PushTesting.reset();
    }

    /** Runs the intent as the receiver would; the host starts the game's intent service with it. */
    private NPushIntentService.Call deliver(Intent intent, String callback) {
        // Counting before the run lets the wait tell a new call apart from one left by an earlier
        // delivery in the same test.
        int before = NPushIntentService.count(callback);
        // getIntentServiceClassName picks the service class for this app, and the assertion below
        // requires it to be the game's NPushIntentService.
        BaseIntentService.runIntentInService(app, intent, BaseIntentService.getIntentServiceClassName(app));
        // The latest wake lock is the one runIntentInService has just taken, and it has to be held
        // before the service runs.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Robolectric removes the started intent from its queue here, so a later
        // getNextStartedService returns the start that comes after it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.example.game.NPushIntentService", started.getComponent().getClassName());
        // Robolectric records startService only: the service is created once and given the intent
        if (service == null) {
            service = Robolectric.buildService(NPushIntentService.class, started).create();
        }
        // The intent is handled and the lock released only after startCommand returns, hence the
        // two waits below.
        service.withIntent(started).startCommand(0, 1);
        // A null callback means no callback is expected, so only the wake-lock wait has to
        // succeed.
        assertTrue(GameExample.await(() -> callback == null || NPushIntentService.count(callback) == before + 1, 5000));
        assertTrue(GameExample.await(() -> !wakeLock.isHeld(), 5000));
        return callback == null ? null : NPushIntentService.last(callback);
    }

    @Test
    public void gcmRegistrationIntentsReachTheirCallbacksWithType17() {
        Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-1");
        NPushIntentService.Call call = deliver(registered, "onRegistered");
        assertEquals("gcm-1", call.value);
        // Type 17 marks these intents. The NNI deliveries in NNIPushJobsTest report 16.
        assertEquals(17, call.type);

        // The unregistered extra sends the same REGISTRATION action to onUnregistered, still with
        // the registration id as the value.
        Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "gcm-1").putExtra("unregistered", true);
        call = deliver(unregistered, "onUnregistered");
        assertEquals("gcm-1", call.value);
        assertEquals(17, call.type);

        // With fail set, the exception name goes to onRegistrationError as the value.
        Intent failed = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("fail", true).putExtra("exception", "SERVICE_NOT_AVAILABLE");
        call = deliver(failed, "onRegistrationError");
        assertEquals("SERVICE_NOT_AVAILABLE", call.value);
        assertEquals(17, call.type);
    }

    @Test
    public void gcmMessageReachesOnMessageReceivedWithItsBundleContent() {
        Bundle bundle = new Bundle();
        // The callback's value is read from the content key of the gcm_bundle extra.
        bundle.putString("content", "gcm says hi");
        NPushIntentService.Call call = deliver(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm_bundle", bundle), "onMessageReceived");
        assertEquals("gcm says hi", call.value);
        assertEquals(17, call.type);

        // without its bundle the message is dropped, and the wake lock is still released
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"), null);
        // The count is still 1 from the first delivery, so the intent without a bundle reached no
        // callback.
        assertEquals(1, NPushIntentService.count("onMessageReceived"));
    }

    @Test
    public void nniMessageIsAnsweredToThePushServiceAndEventsAreKept() {
        deliver(new Intent(NNIIntent.ACTION_FROM_NNI_MESSAGE).putExtra("payload", "from nni")
                .putExtra("serviceId", "game_push").putExtra("eventId", "e-1"), "onMessageReceived");
        // the push service is told the message was taken (its wake lock is released there)
        Intent response = shadowOf(app).getNextStartedService();
        assertNotNull(response);
        assertEquals(NNIIntent.ACTION_REGISTER, response.getAction());
        assertEquals("nniclient_self", response.getStringExtra("serviceid"));
        // The reply carries request code 5 and sends back the message's eventId, which is taken
        // from the delivered intent.
        assertEquals(5, response.getIntExtra("requestCode", 0));
        assertEquals("e-1", response.getStringExtra("eventId"));
        // the sender it names can't be filled in: immutable, for this package only
        PendingIntent sender = response.getParcelableExtra("app");
        assertTrue(sender.isImmutable());
        assertEquals(app.getPackageName(), shadowOf(sender).getSavedIntent().getPackage());

        // An event intent with no extras still has to finish and release the wake lock.
        deliver(new Intent(NNIIntent.ACTION_FROM_NNI_EVENT), null);
        deliver(new Intent(NNIIntent.ACTION_FROM_NNI_EVENT).putExtra("event", "SubscribeList").putExtra("List", "a,b"), null);
        // A SubscribeList event saves its List extra, which NPushMessaging.loadValue reads back
        // under the same key.
        assertEquals("a,b", NPushMessaging.loadValue(app, "List"));
    }
}
