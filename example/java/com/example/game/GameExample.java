/*
 * A JUnit test run under Robolectric that builds one plain Activity and hands it to each part in a
 * fixed order: promotion, screen, tracking, push, bridge. The order matters. PromotionPart starts
 * the backends and initializes the SDK with TrackingPart.DEEPLINKS, and the later parts rely on
 * that state and on APP_ID. await is the shared wait every part uses: it drives the main looper
 * while polling a condition. The @Config instruments the bridge package so that NativeGameShadow
 * can replace its native callbacks.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The start: a short game app that plays the caller's part of every job of the SDK under
 * Robolectric (the Android host), with the stand-ins from stubs/ up, and prints what came back.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.linecorp.pion.promotion.cpp"}, shadows = {NativeGameShadow.class})
public class GameExample {

    @Test
    public void play() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        PromotionPart.play(activity);
        ScreenPart.play(activity);
        TrackingPart.play(activity);
        PushPart.play(activity);
        BridgePart.play(activity);
    }

    static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Lets the main looper run until the condition holds or the time is up; answers the
     * condition's last value.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time. The condition is checked after every idle, even with a
        // timeout of 0, so there is always at least one check.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idling runs all work posted to the main looper, such as SDK callbacks, before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep gives background threads time to post results to the main looper
                // before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports false, just as a timeout does.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
