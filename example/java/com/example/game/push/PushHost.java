/*
 * Keeps a static map of running service controllers keyed by class name, shared by every call.
 * deliverStartedServices drains the application shadow's queue of started services, deliver
 * creates or reuses a controller and calls startCommand, and destroyStoppedServices then removes
 * services that stopped themselves. await wraps GameExample.await so that services are delivered
 * before each looper idle and condition check. fireAlarm fires an alarm and then delivers whatever
 * service it started. Because the map is static, reset has to run at the end, or services would
 * carry over.
 */
package com.example.game.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.example.game.GameExample;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of push that Robolectric leaves out. Robolectric records each startService call
 * and each alarm but starts no service and fires no alarm; here, as the system would, each recorded
 * start intent is resolved to its service, which is created once and then gets onStartCommand
 * (Robolectric.buildService / ServiceController), a service that stopped itself is destroyed, and a
 * due alarm is fired on request.
 */
public final class PushHost {

    /**
     * One controller per class name, so a later intent to the same service reuses the created
     * instance. The LinkedHashMap keeps creation order. It is used only from the test thread.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Increases across all services and is never reset, not even by reset; the first delivery gets
     * 1, the next 2, and so on.
     */
    private static int startId;

    private PushHost() {
    }

    /** Delivers every recorded start intent to its service; answers how many were delivered. */
    public static int deliverStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        int delivered = 0;
        Intent intent;
        // Runs until the queue is empty. A service that starts another during delivery adds to the
        // queue, so this loop handles that too.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (deliver(application, intent)) {
                delivered++;
            }
        }
        // Pruning happens once, after every queued intent has been delivered.
        destroyStoppedServices();
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static boolean deliver(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        String className;
        // An explicit component is used directly. An implicit intent is resolved through
        // PackageManager, so its service has to be declared in the manifest Robolectric loads.
        if (component != null) {
            className = component.getClassName();
        } else {
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                System.out.println("[host] no service for " + intent);
                return false;
            }
            className = info.serviceInfo.name;
        }
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(className, true, PushHost.class.getClassLoader());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                System.out.println("[host] no class " + className);
                return false;
            }
            // Stored only after create succeeded, so a failed lookup leaves no entry.
            running.put(className, controller);
        }
        // Passes flags 0 and a fresh start id to each delivery.
        controller.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    /**
     * A service that called stopSelf is destroyed. An IntentService stops itself after each intent
     * on its own thread, so it is kept, as the system keeps it while intents come.
     */
    private static void destroyStoppedServices() {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(name);
            Service service = controller.get();
            if (!(service instanceof IntentService) && shadowOf(service).isStoppedBySelf()) {
                running.remove(name);
                controller.destroy();
            }
        }
    }

    /** The running service of the class, or null. */
    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** Destroys every running service (the end of a run). */
    public static void reset() {
        // Copies the values before destroying, then clears the map. clearStartedServices drops
        // pending starts so a later run does not deliver leftovers.
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            controller.destroy();
        }
        running.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** The scheduled alarms of the app. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * Fires the scheduled alarm whose service intent carries the request code, as if its time had
     * come; answers false when there is none.
     */
    public static boolean fireAlarm(int requestCode) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        // Alarms without a PendingIntent are skipped, and only the first match is fired. Firing
        // only queues the service start, which is why deliverStartedServices follows straight
        // away.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                shadowOf(alarmManager).fireAlarm(alarm);
                deliverStartedServices();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the host (main looper, started services) until the condition holds or the time is up;
     * answers the condition's last value.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // Services are delivered first and the looper idled next, so work they post runs before
        // the condition is checked.
        return GameExample.await(() -> {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }
}
