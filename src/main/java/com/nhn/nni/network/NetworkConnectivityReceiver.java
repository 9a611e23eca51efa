package com.nhn.nni.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIPreferences;

/**
 * Only the loss path acts. The connected path just logs the network type.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

	/**
	 * The flag is per instance, so a new receiver instance skips one connected broadcast again.
	 */
	private boolean firstConnectionSeen = false;

	// Construct a NetworkReceiver and initialize firstConnectionSeen to false.
	public NetworkConnectivityReceiver() {

		firstConnectionSeen = false;

	}

	// Called when the BroadcastReceiver gets an Intent it's registered to receive.
	@Override
	public void onReceive(Context context, Intent intent) {
		final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		if(networkInfo == null) {
			return;
		}

		// Anything not both connected and available is treated as a loss, whatever network type
		// the broadcast names.
		if (networkInfo.isConnected() && networkInfo.isAvailable() == true) {
			if (!firstConnectionSeen) {
				// this is the initial connection broadcast, so ignore
				firstConnectionSeen = true;
			}
			else {
				Logger.d("NetworkConnectivityReceiver.onReceive() network info = " + networkInfo.toString());
				switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE_MMS:
						break;
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						break;
					// 3G
					case ConnectivityManager.TYPE_MOBILE:
						Logger.d("Available to 3G");
						break;
					// WIFI
					case ConnectivityManager.TYPE_WIFI:
						Logger.d("Available to WIFI");
						break;
					// WiMax
					case ConnectivityManager.TYPE_WIMAX:
						Logger.d("Available to WiMax");
						break;
				}
			}
		}
		else {
			// Connectivity lost revoked
			ConnectivityManager connectivityManager = (ConnectivityManager)NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();

			// 처리할 필요 없는 경우 check ( already connected 인 경우 )
			if (activeNet != null && activeNet.isConnected() && activeNet.isAvailable()) {
				switch (NNINetworkController.getInstance().getCurrentNetworkStatus()) {
					case 8:
					case 2:
					case 7:
					case 9:
						Logger.d("NetworkConnectivityReceiver.onReceive(): already connected");
						return;
				}
			}

			// 네트워크 사용 불가 시 서버와 접속을 끊고 다시 연결을 시도한다
			Logger.i(NetworkConnectivityReceiver.class.getSimpleName() +
				".onReceive(): " +
				String.format("networkInfo.isConnected()->%b, networkInfo.isAvailable()->%b",
					networkInfo.isConnected(),
					networkInfo.isAvailable()));
			NNINetworkController networkController = NNINetworkController.getInstance();
			// When isLookup() is false, the lookup server is dropped and backoff restarts from its
			// initial value. Otherwise NPush is dropped and a retry is set in RETRY_CONNECT_MIN_MS, with the
			// retry interval reset to 0.
			if (NNIConnectedData.getInstance().isLookup() == false) {
				networkController.disconnectLookupServer();
				NNIPreferences.resetBackoff(context);
				networkController.scheduleBackoff();
			} else {
				networkController.disconnectNPushServer();
				// fast retry time 설정
				networkController.setRetryConnectAlarmManager(NNINetworkController.RETRY_CONNECT_MIN_MS);
				networkController.retryConnectInterval = 0L;
			}
        }
	} // onReceive()
	
	
	
}
