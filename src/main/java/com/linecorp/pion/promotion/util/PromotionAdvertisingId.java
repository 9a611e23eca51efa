/*
 * Reads the advertising ID and its enabled state straight from Google Play services'
 * advertising-ID service, using a raw Binder transaction instead of a client library. Each public
 * call binds the service and waits up to 500 ms for onServiceConnected. That callback stores the
 * binder and releases a semaphore, and the waiting thread takes the permit. The call then
 * transacts on the binder and, in finally, clears the cached binder and unbinds, so every call
 * binds afresh. Calls are serialised on one lock, and both public methods bail out on the main
 * thread.
 */
package com.linecorp.pion.promotion.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PromotionAdvertisingId {
    /**
     * Shared by both public methods, so only one bind, transact and unbind cycle runs at a time
     * over the static binder and connection.
     */
    private static Object lock = new Object();

    private static IBinder serviceBinder = null;

    private static AdvertisingConnection connection = new AdvertisingConnection();

    private static final class AdvertisingConnection implements ServiceConnection {
        /**
         * Starts with no permits. Each onServiceConnected adds one, and each successful tryAcquire
         * in bindAdvertisingService takes one.
         */
        private static Semaphore semaphore = new Semaphore(0);

        public Semaphore getSemaphore() {
            return semaphore;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            PromotionAdvertisingId.serviceBinder = service;
            semaphore.release();
        }

        /**
         * Also called directly from the finally blocks with a null name, to drop the cached binder
         * before unbinding.
         */
        public void onServiceDisconnected(ComponentName name) {
            PromotionAdvertisingId.serviceBinder = null;
        }
    }


    /**
     * Returns the cached binder if one is set. Otherwise it binds and waits for the connection
     * callback. It returns null if the bind is refused, the wait times out or anything throws.
     */
    private static IBinder bindAdvertisingService(Context context) {
        // reuse the binder while it is still connected
        if (serviceBinder != null){
            return serviceBinder;
        }

        final Intent serviceIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
        serviceIntent.setPackage("com.google.android.gms");

        try {
            final boolean bindStatus = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            if (bindStatus && connection.getSemaphore() != null
                    && connection.getSemaphore().tryAcquire(500, TimeUnit.MILLISECONDS)) {
                return serviceBinder;
            }
            return null;
        }
        catch (Exception ex){
            Log.e("PION_AdvertisingId", "" + ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static String getASIdentifier(Context context) {

        // returns empty if executed in main thread
        if (Looper.myLooper() == Looper.getMainLooper()){
            return "";
        }

        synchronized(lock) {
            try{
                if (bindAdvertisingService(context) == null){
                    return "";
                }

                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // This second bindAdvertisingService call returns the binder cached by the
                    // first. The reply carries an exception header followed by the ID string.
                    bindAdvertisingService(context).transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows an exception reported by the remote side; the catch below turns it
                    // into "".
                    reply.readException();

                    return reply.readString();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    return "";
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            } finally {
                // Clearing the binder first makes the next call rebind rather than reuse a binder
                // whose connection has just been unbound.
                connection.onServiceDisconnected(null);
                context.unbindService(connection);
            }
        }
    }


    public static boolean getASIdentifierEnabled(Context context) {

        // returns false if executed in main thread
        if (Looper.myLooper() == Looper.getMainLooper()){
            return false;
        }

        synchronized(lock) {
            try {
                if (bindAdvertisingService(context) == null){
                    // If the service was never bound, unbindService throws; the catch below still
                    // returns false.
                    context.unbindService(connection);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                // Transaction code 2 differs from FIRST_CALL_TRANSACTION (which is 1) used by
                // getASIdentifier, so this invokes a different method of the same interface.
                bindAdvertisingService(context).transact(2, data, reply, 0);
                reply.readException();

                int limitAdTrackingInt = reply.readInt();
                // The reply is the limit-tracking flag, so the identifier is enabled when it is 0.
                return limitAdTrackingInt == 0;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            finally {
                reply.recycle();
                data.recycle();
                // Clears the cached binder before unbinding, as getASIdentifier does.
                connection.onServiceDisconnected(null);
                context.unbindService(connection);
            }
        }
    }

}
