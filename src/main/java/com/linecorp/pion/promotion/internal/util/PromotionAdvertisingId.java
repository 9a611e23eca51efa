/*
 * Reads the advertising ID and the ad-tracking flag from the Google Play services advertising ID
 * service by binding to it and sending raw Binder transactions. Each fetch runs under one static
 * lock and binds with the shared AdvertisingConnection. It then waits up to 500 ms on the
 * connection's semaphore for onServiceConnected, sends a transaction, and in a finally block
 * unbinds and clears the cached binder. The public methods run a fetch in an AsyncTask and hand
 * the result to a listener; failures yield an empty string or false.
 */
package com.linecorp.pion.promotion.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PromotionAdvertisingId {
  /**
   * Serializes the two fetches, since both share the static binder, connection and semaphore.
   */
  static private Object lock = new Object();
  static private final class AdvertisingConnection implements ServiceConnection {
    /**
     * Starts with no permits. Each onServiceConnected releases one, which the binding thread takes
     * with a timed tryAcquire.
     */
    private static Semaphore semaphore = new Semaphore(0);

    public Semaphore getSemaphore() {
      return semaphore;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      serviceBinder = service;
      semaphore.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBinder = null;
    }
  }

  static private IBinder serviceBinder = null;
  static private AdvertisingConnection connection = new AdvertisingConnection();
  static private IBinder bindAdvertisingService(Context context) {
    // A cached binder skips binding. Fetches clear it in their finally blocks, so within one fetch
    // only the second call takes this path.
    if(serviceBinder != null) return serviceBinder;

    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");

    try {
      boolean isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      if (!isBound) {
        return null;
      }
      if(connection.getSemaphore() == null) {
        return null;
      }
      if(!connection.getSemaphore().tryAcquire(500, TimeUnit.MILLISECONDS)) {
        return null;
      }

      return serviceBinder;
    } catch (Exception e) {
      Log.e("PION_AdvertisingId", "" + e);
      e.printStackTrace();
      return null;
    }
  }

  static private String fetchAdvertisingId(Context context) {
    synchronized (lock) {
      // The wait in bindAdvertisingService blocks the calling thread, and ServiceConnection
      // callbacks arrive on the main thread. A fetch on the main thread therefore could not
      // succeed, so it returns at once.
      if(Looper.myLooper() == Looper.getMainLooper()) {
        return "";
      }
      try {
        IBinder binder = bindAdvertisingService(context);
        if(binder == null) {
          return "";
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          // This second bindAdvertisingService call returns the binder cached by the first. The
          // reply is checked for a remote exception before the ID string is read.
          bindAdvertisingService(context).transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
        
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      } finally {
        // Clearing serviceBinder by hand makes the next fetch bind again instead of reusing a
        // binder whose connection is being released here.
        connection.onServiceDisconnected(null);
        context.unbindService(connection);
      }
    }
  }

  static private boolean fetchAdTrackingEnabled(Context context) {
    boolean result = false;
    synchronized (lock) {
      if(Looper.myLooper() == Looper.getMainLooper()) {
        return false;
      }

      try {
        IBinder binder = bindAdvertisingService(context);
        if(binder == null) {
          return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          data.writeInt(1);
          bindAdvertisingService(context).transact(2, data, reply, 0);
          reply.readException();

          // Transaction 2 answers the limit-tracking flag, so tracking is enabled when it is 0.
          // Any failure leaves the result false.
          result = (reply.readInt() == 0);
        } finally {
          reply.recycle();
          data.recycle();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Unbinds after every call, as fetchAdvertisingId does.
        connection.onServiceDisconnected(null);
        context.unbindService(connection);
      }

      return result;
    }
  }

  static public interface OnAdInfoListener<T> {
    void onResult(T result);
  }

  static public void getASIdentifierAsync(final Context context, final OnAdInfoListener<String> listener) {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        return fetchAdvertisingId(context);
      }

      @Override
      protected void onPostExecute(String adId) {
        // onPostExecute runs on the main thread, so the listener is called there. It receives ""
        // when the ID could not be read.
        listener.onResult(adId);
      }
    }.execute();
  }

  static public void getASIdentifierEnabledAsync(final Context context, final OnAdInfoListener<Boolean> listener) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return fetchAdTrackingEnabled(context);
      }

      @Override
      protected void onPostExecute(Boolean adEnabled) {
        listener.onResult(adEnabled);
      }
    }.execute();
  }
}
