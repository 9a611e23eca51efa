/*
 * Builds JSON protocol messages and hands them to the NNINetworkController singleton, which sends
 * them. Every message carries a numeric "command" and a "transid" taken from
 * NNIProtocol.getTransId(), and most also carry a positional "parameter" array. The subscribe and
 * unsubscribe senders read and update the shared NNIConnectedData state: its connection id must be
 * set and its subscribe map filled before they send anything. Most senders return the transaction
 * id so the caller can match the reply; the subscribe, unsubscribe and session-key senders return
 * nothing.
 */
package com.nhn.nni.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIProtocol;
import com.nhn.nni.library.PermissionManager;
import com.nhn.nni.library.RsaCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send NNIProtocol to server
 *
 */
public class NNIRequestApi {

    /**
     * The parameter array holds one element: the operator's country code, or "--" when that code
     * is negative. The request goes through the controller's connectLookupServer rather than
     * requestApi.
     */
    public static int connectLookupServer() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("command", 3400);
        final int transId = NNIProtocol.getTransId();
        request.put("transid", transId);

        JSONArray paramArray = new JSONArray();

        PermissionManager.OperatorWrapper operator = PermissionManager.OperatorWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
        if(operator.getCountryCode() >= 0) {
            paramArray.put(operator.getCountryCode());
        } else {
            paramArray.put("--");
        }

        request.put("parameter", paramArray);

        Logger.i("NNIRequestApi.connectLookupServer(): " + request);

        NNINetworkController.getInstance().connectLookupServer(request);
        return transId;
    }

    /**
     * The parameter order is 1, 2, 200, then the Wi-Fi flag, the operator string, the library
     * version name and the last segment of the host package name.
     */
    public static int connectNPushServer() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("command", 3585);
        final int transId = NNIProtocol.getTransId();
        request.put("transid", transId);

        JSONArray paramArray = new JSONArray();
        paramArray.put(1);
        paramArray.put(2);
        paramArray.put(200);

        ConnectivityManager connManager =  (ConnectivityManager)NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // 1 when the active network is Wi-Fi, otherwise 0
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            paramArray.put(1);
        } else {
            paramArray.put(0);
        }

        PermissionManager.OperatorWrapper operator = PermissionManager.OperatorWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
        if(operator.getCountryCode() >= 0) {
            // Joined as "country;operator;networkType" in one string, but only when the country
            // code is not negative; otherwise "--".
            paramArray.put(operator.getCountryCode() + ";" + operator.getOperatorCode() + ";" + operator.getNetworkType());
        } else {
            paramArray.put("--");
        }
        
        paramArray.put(NNIConstant.VERSION_NAME);
        
        String packageName = NNINetworkController.getInstance().getServiceContext().getPackageName();
        // For "com.example.app", lastIndexOf returns 11 and substring(12) gives "app". With no
        // dot, lastIndexOf returns -1 and substring(0) sends the whole name.
        int startIndex = packageName.lastIndexOf(".");
        paramArray.put(packageName.substring(startIndex+1));

        request.put("parameter", paramArray);

        Logger.i("NNIRequestApi.connectNPushServer(): " + request);
        NNINetworkController.getInstance().connectNPushServer(request);
        return transId;
    }

    /**
     * Collects every subscribe-map entry of type 0 that is not yet marked successful. Each entry
     * gets this transaction id and is marked successful while the request is built, so a later
     * call skips it. If there is no connection id or no such entry, nothing is sent.
     */
    public static void subscribeAllService() throws JSONException {
    	JSONObject request = new JSONObject();
        request.put("command", 3587);
        final int transId = NNIProtocol.getTransId();
        request.put("transid", transId);

        JSONArray paramArray = new JSONArray();
        paramArray.put(1);
        paramArray.put(2);
        paramArray.put(200);
        
		// This exit comes after getTransId(), so a transaction id is used up even when no request
		// is sent.
		if(NNIConnectedData.getInstance().getConnectionId() == null || NNIConnectedData.getInstance().getConnectionId().length() == 0) {
			return;
		}

		paramArray.put(NNIConnectedData.getInstance().getConnectionId());

		JSONArray serviceArray = new JSONArray();

		boolean hasSubscribe = false;
		
        for (NNIConnectedData.SubscribeInfo subscribeInfo : NNIConnectedData.getInstance().getSubscribeMap().values()) {
			if(subscribeInfo.getType() == 0 && !subscribeInfo.isSuccess()) {
				
				JSONArray serviceEntry = new JSONArray();
				serviceEntry.put(subscribeInfo.getTargetId());
				serviceEntry.put(subscribeInfo.getServiceId());
				// Each service entry is the array [targetId, serviceId, 0].
				serviceEntry.put(0);
				serviceArray.put(serviceEntry);

				hasSubscribe = true;
				subscribeInfo.setTransId(transId);
				subscribeInfo.setSuccess(true);
			}
		}
        
        paramArray.put(serviceArray);
        
    	
		// The service array is already in the parameters, but returning here means the request
		// object is dropped unsent.
		if(!hasSubscribe) {
			return;
		}
        
        // After the service list come a millisecond timestamp and a device string. The string is
        // built as "MODEL;MANUFACTURER;DISPLAY;SDK_INT;packageName".
        paramArray.put(System.currentTimeMillis());

    	String packageName = NNINetworkController.getInstance().getServiceContext().getPackageName();

    	StringBuilder info = new StringBuilder();
    	info.append(Build.MODEL).append(";");
    	info.append(Build.MANUFACTURER).append(";");
    	info.append(Build.DISPLAY).append(";");
    	info.append(Build.VERSION.SDK_INT).append(";");
    	info.append(packageName);
    	paramArray.put(info.toString());
    	
    	
        request.put("parameter", paramArray);
        Logger.i("NNIRequestApi.subscribeAllService(): " + request);
        // The controller's pendingRequests collection is cleared just before this request is sent.
        // No other sender here does that.
        NNINetworkController.getInstance().pendingRequests.clear();
        NNINetworkController.getInstance().requestApi(request);
    }
    

    /**
     * Mirrors subscribeAllService for entries of type 1 that are not yet successful, but sends no
     * timestamp or device string. Matching entries get this transaction id but are not marked
     * successful here. They therefore stay eligible, and are sent again on the next call, until
     * their success flag is set elsewhere.
     */
    public static void unsubscribeAllService() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("command", 3588);
        final int transId = NNIProtocol.getTransId();
        request.put("transid", transId);

        JSONArray paramArray = new JSONArray();
        paramArray.put(1);
        paramArray.put(2);
        paramArray.put(200);
        
		if(NNIConnectedData.getInstance().getConnectionId() == null || NNIConnectedData.getInstance().getConnectionId().length() == 0) {
			return;
		}

		paramArray.put(NNIConnectedData.getInstance().getConnectionId());

		JSONArray serviceArray = new JSONArray();

		boolean hasUnsubscribe = false;
		
		for (NNIConnectedData.SubscribeInfo subscribeInfo : NNIConnectedData.getInstance().getSubscribeMap().values()) {
			if(subscribeInfo.getType() == 1 && !subscribeInfo.isSuccess()) {
				
				JSONArray serviceEntry = new JSONArray();
				serviceEntry.put(subscribeInfo.getTargetId());
				serviceEntry.put(subscribeInfo.getServiceId());
				serviceEntry.put(0);
				serviceArray.put(serviceEntry);

				hasUnsubscribe = true;
				subscribeInfo.setTransId(transId);
			}
		}
        
        paramArray.put(serviceArray);
        
		if(!hasUnsubscribe) {
			return;
		}
	
        request.put("parameter", paramArray);
        Logger.i("NNIRequestApi.unsubscribeAllService(): " + request);
        NNINetworkController.getInstance().requestApi(request);
    }

    /**
     * The health-check request has no "parameter" field, only the command and transaction id.
     */
    public static int requestClientHealthCheck() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("command", 2129);
        final int transId = NNIProtocol.getTransId();
        request.put("transid", transId);

        Logger.i("NNIRequestApi.requestClientHealthCheck(): " + request);
        NNINetworkController.getInstance().requestApi(request);
        return transId;
    }


	/**
	 * The parameters are the literal "br" followed by cate, eventName and data, in that order.
	 */
	public static int responseBroadCastEvent(String cate, String eventName,String data) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("command", 36631);
		final int transId = NNIProtocol.getTransId();
		request.put("transid", transId);

		JSONArray paramArray = new JSONArray();
		paramArray.put("br");
		paramArray.put(cate);
		paramArray.put(eventName);
		paramArray.put(data);
		
		request.put("parameter", paramArray);
		
		Logger.i("NNIRequestApi.responseBroadCastEvent(): " + request);
		NNINetworkController.getInstance().requestApi(request);
		return transId;
	}

	/**
	 * Like requestClientHealthCheck, this has no parameter array, and unlike it the request is not
	 * logged.
	 */
	public static int responseHealthCheck() throws JSONException {
		JSONObject request = new JSONObject();
		request.put("command", 34896);
		final int transId = NNIProtocol.getTransId();
		request.put("transid", transId);

		NNINetworkController.getInstance().requestApi(request);
		return transId;
	}

	/**
	 * Acknowledges a push message. The order is the leading 1, eventId, serviceId, categoryId, then
	 * targetId.
	 */
	public static int responseNotiPushEvent(String eventId, String serviceId,int categoryId, String targetId) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("command", 36357);
		final int transId = NNIProtocol.getTransId();
		request.put("transid", transId);
		
		JSONArray paramArray = new JSONArray();
		paramArray.put(1);
		paramArray.put(eventId);
		paramArray.put(serviceId);
		paramArray.put(categoryId);
		paramArray.put(targetId);
		
		request.put("parameter", paramArray);
		// Sent without a Logger call, so these acknowledgements do not appear in the info log.
		NNINetworkController.getInstance().requestApi(request);
		return transId;
	}
    
	/**
	 * Creates a fresh RSA key pair and sends its public modulus, exponent and string radix as
	 * top-level fields rather than a parameter array. The transaction id is not returned.
	 */
	public static void sessionKeyExchange() throws JSONException {
		JSONObject request = new JSONObject();
		request.put("command", 3595);
		request.put("transid", NNIProtocol.getTransId());
		
        try {
        	// A failure in createKey is only logged. The fields below are still read and the
        	// request is still sent, with whatever key state RsaCrypto holds.
        	RsaCrypto.getInstance().createKey();
        } catch (Exception e) {
        	Logger.e(e);
        }                    	
        request.put("mod", RsaCrypto.getInstance().getPublicKeyModulus());
        request.put("exp", RsaCrypto.getInstance().getPublicKeyExponent());
        request.put("radix", RsaCrypto.getInstance().getStringRadix());

		Logger.i("NNIRequestApi.sessionKeyExchange(): " + request);
		NNINetworkController.getInstance().requestApi(request);
	}
	
	/**
	 * Only the command and a transaction id are sent. The id is not returned, so the caller cannot
	 * match the reply by it.
	 */
	public static void useNewSessionKey() throws JSONException {
		JSONObject request = new JSONObject();
		request.put("command", 3566);
		request.put("transid", NNIProtocol.getTransId());
		
		Logger.i("NNIRequestApi.useNewSessionKey(): " + request);
		NNINetworkController.getInstance().requestApi(request);
	}

}
