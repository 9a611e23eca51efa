package com.nhn.nni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nhn.nni.network.NNINetworkController;

/**
 * The push service: hosts the {@link NNINetworkController} (its service context) and takes the
 * requests sent to it: {@link NNIIntent#ACTION_REGISTER} (subscribe, or the service's own alarms and
 * responses) and {@link NNIIntent#ACTION_UNREGISTER}.
 */
public class NNIService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NNINetworkController.getInstance().onServiceCreate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after killing it and deliver a null
        // intent, which is why null is skipped here.
        if (intent != null) {
            NNINetworkController.getInstance().handleRequestIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NNINetworkController.getInstance().onServiceDestroy(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
