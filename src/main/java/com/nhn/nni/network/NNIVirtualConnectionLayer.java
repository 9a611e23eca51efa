/*
 * Maps a network status code to true or false and starts retry handling for failure codes.
 * Statuses -1 and 4 schedule a retry alarm when NNIConnectedData reports lookup. Status 8 counts
 * lookup connects until resetLookupRetryCount, and statuses 0 and 5 return false.
 */
package com.nhn.nni.network;

import com.nhn.nni.Logger;

public class NNIVirtualConnectionLayer {

	/**
	 * Grows by one on each status 8; only resetLookupRetryCount sets it back to 0.
	 */
	private int lookupRetryCount = 0;
	private static NNIVirtualConnectionLayer instance = null;

	private NNIVirtualConnectionLayer() {

	}

	public static NNIVirtualConnectionLayer getInstance() {
		if (instance == null) {
			instance = new NNIVirtualConnectionLayer();
		}
		return instance;
	}

	public boolean process(int networkStatus) {
		boolean result = false;

		switch (networkStatus) {
			case -1:
			case 4:
				if (NNIConnectedData.getInstance().isLookup()) {
					Logger.i("NniVirtualConnectionLayer.process() virtual conn layer retry");
					NNINetworkController.getInstance().setRetryConnectAlarmManager();
					result = true;
				} else {
					// Fires only when the controller's count equals exactly 7; this whole branch
					// returns false either way.
					if(NNINetworkController.getInstance().refuseLookupRetryCount.get() == 7) {
						Logger.i("NNIVirtualConnectionLayer.process() virtual conn layer refuse lookup retry count over");
						NNINetworkController.getInstance().onRefuseLookupRetryConnectOver();
					}
				}
				break;
			case 0:
			case 5:
				break;
			case 2:
			case 3:
			case 6:
				result = true;
				break;
			case 8: {
				Logger.i("NPushVirtualConnectionLayer.process() lookup retry Count : " + lookupRetryCount);
				// Counts every status 8. From the 8th call on, each call reports retry
				// over until resetLookupRetryCount.
				lookupRetryCount++;
				if (lookupRetryCount > 7) {
					Logger.i("NPushVirtualConnectionLayer.process(): lookupRetryCount retry over"); //NPush Lookup 시도 오버
					NNINetworkController.getInstance().onLookupRetryConnectOver();
				}
				result = true;
				break;
			}
			default:
				result = true;
				break;
		}

		return result;
	}

	public void resetLookupRetryCount() {
		lookupRetryCount = 0;
	}
}
