/*
 * Robolectric tests of NPushCheckDevice's setup checks, which read the app's manifest through the
 * package manager. Each test changes that manifest through the shadow package manager and then
 * asks a check for its code. Zero means the setup passes, and each other number names the piece
 * that is absent. setUp must run first, because the tests go through the packageManager field it
 * fills.
 */
package com.nhn.npush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;

import com.nhn.PushTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The setup checks read the app's manifest through the package manager: the example's manifest
 * passes the NNI check, and each piece taken out of it (or, for GCM, put in) gives its code.
 */
@RunWith(RobolectricTestRunner.class)
public class NPushCheckDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        PushTesting.reset();
        // The shadow edits the same package manager that NPushCheckDevice queries through app, so
        // the changes made below are what the checks see.
        packageManager = shadowOf(app.getPackageManager());
    }

    @Test
    public void checkNpushSetupAnswersZeroForTheExampleAndACodePerMissingPiece() {
        assertEquals(0, NPushCheckDevice.checkNpushSetup(app));

        // The removals stack, so each expected code is for a manifest that also lacks everything
        // removed above it. The receiver's 2 wins over the service's 3, and the permissions' 1
        // wins over both.
        packageManager.removeService(new ComponentName(app, "com.example.game.NPushIntentService"));
        assertEquals(3, NPushCheckDevice.checkNpushSetup(app));

        packageManager.removeReceiver(new ComponentName(app, "com.example.game.push.NPushReceiver"));
        assertEquals(2, NPushCheckDevice.checkNpushSetup(app));

        // Nulling the mutable package info's permissions drops every permission the manifest
        // declares at once.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).permissions = null;
        assertEquals(1, NPushCheckDevice.checkNpushSetup(app));
        // subscribe reports the failed setup instead of asking the push service
        assertEquals(1, NPushMessaging.NNIMessaging.subscribe(app, "game_push", null));
        // No started service is queued, so subscribe answered 1 without sending any Intent to a
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checkNpushSetupNeedsTheReceiverForBothActionsWithThePackageAsCategory() {
        ComponentName receiver = new ComponentName(app, "com.example.game.push.NPushReceiver");
        // Every filter of the receiver is cleared first, so the receiver keeps only the
        // REGISTRATION filter added below. Code 2 shows that a receiver lacking the other action
        // counts as a missing receiver, even though the category is right.
        packageManager.clearIntentFilterForReceiver(receiver);
        IntentFilter registrationOnly = new IntentFilter("com.nhn.nni.intent.REGISTRATION");
        registrationOnly.addCategory(app.getPackageName());
        packageManager.addIntentFilterForReceiver(receiver, registrationOnly);
        assertEquals(2, NPushCheckDevice.checkNpushSetup(app));
    }

    @Test
    public void gcmCheckDeviceNeedsGoogleServicesFramework() {
        // Code 5 stays until a package named com.google.android.gsf is installed; the example app
        // does not declare it.
        assertEquals(5, NPushCheckDevice.gcmCheckDevice(app));
        packageManager.addPackage("com.google.android.gsf");
        assertEquals(0, NPushCheckDevice.gcmCheckDevice(app));
    }

    @Test
    public void gcmCheckManifestAnswersItsCodeForEachMissingPiece() {
        // The example manifest has no GCM pieces, so the first code is 1, for the missing
        // C2D_MESSAGE permission. Each step then adds one piece and checks the next code.
        assertEquals(1, NPushCheckDevice.gcmCheckManifest(app));

        PermissionInfo c2dm = new PermissionInfo();
        c2dm.name = app.getPackageName() + ".permission.C2D_MESSAGE";
        c2dm.packageName = app.getPackageName();
        packageManager.addPermissionInfo(c2dm);
        assertEquals(2, NPushCheckDevice.gcmCheckManifest(app));

        ActivityInfo gcmReceiver = new ActivityInfo();
        gcmReceiver.packageName = app.getPackageName();
        gcmReceiver.name = "com.example.game.push.GcmReceiver";
        gcmReceiver.permission = "com.google.android.c2dm.permission.SEND";
        packageManager.addOrUpdateReceiver(gcmReceiver);
        ComponentName receiver = new ComponentName(app, gcmReceiver.name);
        packageManager.addIntentFilterForReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.REGISTRATION"));
        // The GCM receiver, declared with the SEND permission, still gives 2 while it has only the
        // REGISTRATION action; RECEIVE is also needed.
        assertEquals(2, NPushCheckDevice.gcmCheckManifest(app));
        packageManager.addIntentFilterForReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        assertEquals(4, NPushCheckDevice.gcmCheckManifest(app));

        addService("com.nhn.npush.gcm.GcmService", "com.google.android.c2dm.intent.RECEIVE");
        // Adding GcmService alone moves the code from 4 to 2. It reaches 0 only when the
        // InstanceID service with its action is also declared.
        assertEquals(2, NPushCheckDevice.gcmCheckManifest(app));
        addService("com.nhn.npush.gcm.GcmInstanceIDService", "com.google.android.gms.iid.InstanceID");
        assertEquals(0, NPushCheckDevice.gcmCheckManifest(app));
    }

    /**
     * Declares a service of the app's package and gives it a single intent filter for the action.
     */
    private void addService(String name, String action) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = name;
        packageManager.addOrUpdateService(service);
        packageManager.addIntentFilterForService(new ComponentName(app, name), new IntentFilter(action));
    }
}
