package com.nhn.nni.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.nhn.nni.Logger;

import java.util.List;

/**
 * What the push service needs of the system: whether an app may be handed a push intent, the
 * service's wake lock and the operator information sent to the servers.
 */
public final class PermissionManager {

    private PermissionManager() {
    }

    /**
     * Checks that the intent can go to its app: the app (the intent's package; the intent's single
     * category names it when no package is set, and then becomes its package) holds its
     * "&lt;package&gt;.permission.NNI_MESSAGE" permission and has a receiver for the intent.
     */
    public static boolean checkAndUpdateIntent(Context context, Intent intent) {
        String packageName = intent.getPackage();
        // Only an intent with exactly one category can name its app this way; with several
        // categories the package stays unknown and the check fails.
        if (packageName == null && intent.getCategories() != null && intent.getCategories().size() == 1) {
            packageName = intent.getCategories().iterator().next();
            // Setting the package also makes the receiver query below, and any later send of this
            // intent, reach only that app.
            intent.setPackage(packageName);
        }
        if (packageName == null) {
            Logger.e("PermissionManager: no app for " + intent.getAction());
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // The permission name is built from the app's own package: app com.example.app must hold
        // com.example.app.permission.NNI_MESSAGE.
        String permission = packageName + ".permission.NNI_MESSAGE";
        if (packageManager.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
            Logger.e("PermissionManager: " + packageName + " does not hold " + permission);
            return false;
        }
        // Flags 0 asks for no extra match options; an empty result means the app holds the
        // permission but has nothing that would receive the intent.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            Logger.e("PermissionManager: " + packageName + " has no receiver for " + intent.getAction());
            return false;
        }
        return true;
    }

    /**
     * The push service's partial wake lock, not reference-counted: a timed acquire keeps the
     * device awake for that long at most, and a release ends any hold.
     */
    public static final class WakeLockWrapper {

        private static WakeLockWrapper instance;

        private final PowerManager.WakeLock wakeLock;

        private WakeLockWrapper(PowerManager.WakeLock wakeLock) {
            this.wakeLock = wakeLock;
        }

        /** The wrapper made with the first context given (a null context gives one without a lock). */
        public static synchronized WakeLockWrapper getInstance(Context context) {
            // A wrapper made with a null context has no lock, so it is replaced as soon as a
            // context is given; one that has a lock is never replaced.
            if (instance == null || (instance.wakeLock == null && context != null)) {
                PowerManager.WakeLock lock = null;
                if (context != null) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NNI:push");
                        // Without reference counting, any number of acquire calls are all ended by
                        // a single release.
                        lock.setReferenceCounted(false);
                    }
                }
                instance = new WakeLockWrapper(lock);
            }
            return instance;
        }

        /** Holds the lock for at most the given time; false when there is no lock. */
        public synchronized boolean acquire(long timeoutMillis) {
            if (wakeLock == null) {
                return false;
            }
            try {
                wakeLock.acquire(timeoutMillis);
                return true;
            } catch (RuntimeException e) {
                Logger.e(e);
                return false;
            }
        }

        /** Ends the hold; false when the lock was not held. */
        public synchronized boolean release() {
            // A timed hold that has already run out counts as not held, so release then returns
            // false.
            if (wakeLock == null || !wakeLock.isHeld()) {
                return false;
            }
            wakeLock.release();
            return true;
        }
    }

    /**
     * The network operator: mobile country code and network code (from the operator's numeric
     * name, -1 when there is none) and the mobile network type.
     */
    public static final class OperatorWrapper {

        private static OperatorWrapper instance;

        private final TelephonyManager telephonyManager;

        private OperatorWrapper(TelephonyManager telephonyManager) {
            this.telephonyManager = telephonyManager;
        }

        public static synchronized OperatorWrapper getInstance(Context context) {
            if (instance == null || (instance.telephonyManager == null && context != null)) {
                instance = new OperatorWrapper(context == null ? null
                        : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            }
            return instance;
        }

        private String operator() {
            String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
            // The numeric operator is a 3-digit country code followed by the network code; fewer
            // than 5 characters, or any non-digit, counts as no operator.
            return operator != null && operator.length() >= 5 && operator.matches("\\d+") ? operator : null;
        }

        public int getCountryCode() {
            String operator = operator();
            // Example: "12345" gives country 123 and network 45.
            return operator == null ? -1 : Integer.parseInt(operator.substring(0, 3));
        }

        public int getOperatorCode() {
            String operator = operator();
            // A network code with a leading zero, as in "12305", parses to 5.
            return operator == null ? -1 : Integer.parseInt(operator.substring(3));
        }

        /** The TelephonyManager network type, or NETWORK_TYPE_UNKNOWN when it can't be read. */
        @SuppressWarnings("deprecation")
        public int getNetworkType() {
            try {
                // On newer platforms getNetworkType can throw SecurityException when the app lacks
                // the phone state permission; that is reported as unknown.
                return telephonyManager == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : telephonyManager.getNetworkType();
            } catch (SecurityException e) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        }
    }
}
