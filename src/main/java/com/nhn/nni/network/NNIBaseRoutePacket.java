/*
 * Routes packets from the push server connection to handlers chosen by command id. Subscribe and
 * unsubscribe results update the shared subscription records and can schedule delayed retries.
 * Push events become broadcasts to the subscribing app and are then acknowledged. Key-exchange
 * packets install or reset the AES session key. Several cases also release one hold on a shared
 * wake lock and keep a global reference count in step, and both methods that touch shared state
 * are synchronized on this instance.
 */
package com.nhn.nni.network;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;
import com.nhn.nni.NNIPreferences;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.PermissionManager;
import com.nhn.nni.library.RsaCrypto;
import com.nhn.npush.NPushMessaging;
import com.nhncorp.nelo2.android.p;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps its retry runnables and the last event id per service across all packets it
 * routes.
 */
public class NNIBaseRoutePacket implements NNINetworkController.Routing {
    /**
     * Only the most recent event id per service is kept, so an event id is treated as a duplicate
     * only when it matches the immediately preceding one for that service.
     */
    volatile HashMap<String, String> lastEventIds = new HashMap<String, String>();
    /**
     * Created without a looper argument, so retries post to the looper of the thread that
     * constructs this object.
     */
    Handler handler = new Handler();
    /**
     * Posted after a failed subscribe result; it resends the whole stored subscription set, not
     * just the entries that failed.
     */
    Runnable subscribeRetryRunnable = new Runnable() {
        @Override
        public void run() {
            requestSubscribeAll();
        }
    };
    /**
     * Posted after a failed unsubscribe result; it asks to unsubscribe every service.
     */
    Runnable unsubscribeRetryRunnable = new Runnable() {
        @Override
        public void run() {
            requestUnsubscribeAll();
        }
    };

    @Override
    public synchronized void onRoutePacket(int commandId, int transCode, JSONObject packet) {
        // A shut-down controller drops the packet before any case runs, so nothing is logged and
        // no wake lock hold is released.
        if (NNINetworkController.getInstance().isShutdown()) {
            return;
        }

        switch (commandId) {
            case 36355: { // subscribe result
                handleSubscribeResult(transCode, packet);
                PermissionManager.WakeLockWrapper wakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
                // The count is lowered first and restored if the release reports failure, so it
                // stays lowered only when a hold was actually released; the ping, unsubscribe and
                // RSA update cases repeat this pattern.
                NNIConstant.wakeLockRefCount.decrementAndGet();
                if (!wakeLock.release()) {
                    NNIConstant.wakeLockRefCount.incrementAndGet();
                }
                break;
            }
            case 3589: // push event
                handleNotiPushEvent(transCode, packet);
                break;
            case 36356: { // unsubscribe result
                handleUnsubscribeResult(transCode, packet);
                PermissionManager.WakeLockWrapper wakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
                NNIConstant.wakeLockRefCount.decrementAndGet();
                if (!wakeLock.release()) {
                    NNIConstant.wakeLockRefCount.incrementAndGet();
                }
                break;
            }
            case 36357: { // ping
                // A server ping restarts the timer that checks for client pings.
                NNINetworkController.getInstance().resetScheduleCheckClientPingTimer();
                PermissionManager.WakeLockWrapper wakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
                NNIConstant.wakeLockRefCount.decrementAndGet();
                if (!wakeLock.release()) {
                    NNIConstant.wakeLockRefCount.incrementAndGet();
                }
                break;
            }
            case 35357: // encrypt key exchange response
                // On success the client tells the server to switch to the new session key; on
                // failure every record is marked failed and a full resubscribe is sent.
                if (decryptAndSetSecretKey(transCode, packet)) {
                    requestNewSessionKey();
                } else {
                    resetSubscriptions();
                }
                break;
            case 3401: // connected
                resetConnectionBackoff();
                break;
            case 36353: // encrypt key exchange request
                requestSessionKeyExchange();
                break;
            case 36359: // encrypt key reset
                onAesKeyReset(transCode, packet);
                resetSubscriptions();
                break;
            case 34897: { // rsa key update
                NNINetworkController controller = NNINetworkController.getInstance();
                // This receive time is stored on the controller and also feeds the latency below.
                controller.rsaKeyMTime = System.currentTimeMillis();
                PermissionManager.WakeLockWrapper wakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
                NNIConstant.wakeLockRefCount.decrementAndGet();
                if (!wakeLock.release()) {
                    NNIConstant.wakeLockRefCount.incrementAndGet();
                }
                // Latency is receive time minus request time.
                controller.rsaUpdatePacketLatency = controller.rsaKeyMTime - controller.rsaKeyUpdateRequestMTime;
                break;
            }
            default:
                break;
        }

        // Push events skip this raw dump; their handler logs a summary that leaves out the message
        // text.
        if (commandId != 3589) {
            Logger.i("[Recv] NniBaseRoutePacket.onRoutePacket commandId: " + commandId + ", json: " + packet.toString());
        }
    }

    private void resetConnectionBackoff() {
        // A successful connection clears the stored backoff and resets the controller's reconnect
        // state.
        NNIPreferences.resetBackoff(NNINetworkController.getInstance().getServiceContext());
        NNINetworkController.getInstance().resetConnectNPushServer();
    }

    private boolean decryptAndSetSecretKey(int transCode, JSONObject json) {
        Service serviceContext = NNINetworkController.getInstance().getServiceContext();
        try {
            String encryptedKey = json.getString("key");
            int keyRadix = json.getInt("radix");
            // The RSA-encrypted key and its radix come from the packet; a missing field or a
            // decryption failure throws and lands in the catch block.
            AesPacket.getInstance().setNewSecretKey(RsaCrypto.getInstance().decrypt(encryptedKey, keyRadix));
            return true;
        } catch (Exception e) {
            // Sets the same status code that onAesKeyReset sets.
            NNISocketChannel.getInstance().setCurrentNetworkStatus(9);

            // 하루에 한 번만 decrypt 에러를 보고한다.
            long lastSent = NNIPreferences.getLastSentDecrypt(serviceContext);
            // Example: with a report stored at time T, a failure at T plus 23 hours sends nothing,
            // while one at T plus 25 hours sends a report and stores the current time.
            if (System.currentTimeMillis() - lastSent > DateUtils.DAY_IN_MILLIS) {
                try {
                    // Both Exception and Error from the report call are swallowed, so a failing
                    // report does not escape this method.
                    p.a("NNI_NELO", e, "DECRYPT_ERROR",
                            NPushMessaging.getDeviceId(serviceContext, 16) + " / " + e.getMessage());
                } catch (Exception ex) {
                } catch (Error ex) {
                }
                // Only a sent report moves the time, so failures in between are not reported.
                NNIPreferences.setLastSentDecrypt(serviceContext, System.currentTimeMillis());
            }
            // False makes the caller reset and resend all subscriptions.
            return false;
        }
    }

    private void requestSessionKeyExchange() {
        try {
            // A JSON build failure is only logged, so no key exchange is started.
            NNIRequestApi.sessionKeyExchange();
        } catch (JSONException e) {
            Logger.e( e);
        }
    }

    private void onAesKeyReset(int transCode, JSONObject packet) {
        // The caller follows this with resetSubscriptions, so every service is marked failed and
        // resubscribed.
        AesPacket.getInstance().setAesSecretKey(true);
        NNISocketChannel.getInstance().setCurrentNetworkStatus(9);
    }

    private void requestNewSessionKey() {
        try {
            NNIRequestApi.useNewSessionKey();
        } catch (JSONException e) {
            Logger.e( e);
        }
    }

    private void handleSubscribeResult(int transCode, JSONObject packet) {
        Logger.i("NniBaseRoutePacket.onSubscribeResult(): onSubscribeResult " + packet.toString());
        try {
            JSONArray parameter = packet.getJSONArray("parameter");

            // The first element of "parameter" is the result code: 0 marks every record with this
            // transaction code as subscribed, 61 does nothing further, and any other value
            // schedules a full resubscribe.
            int result = parameter.getInt(0);
            // Records are grouped by transaction code, so transCode selects the services that this
            // result answers.
            List<NNIConnectedData.SubscribeInfo> list = NNIConnectedData.getInstance().getSubscribeInfoListByTransId(transCode);

            if (result == 0) {
                for (NNIConnectedData.SubscribeInfo info : list) {
                    Logger.i(info.getServiceId() + " / " + info.getPackageName() + " / " + info.getTransId());
                    info.setSuccess(true);
                }

                NNISocketChannel.getInstance().setCurrentNetworkStatus(7);

                // The broadcast subscription is requested only when exactly one service is in the
                // map; with two services, nothing is requested here.
                if (NNIConnectedData.getInstance().getSubscribeMap().size() == 1) {
                    Logger.d("SubscribeList == 1, requsetSubscribeBroadcast()");
                    NNINetworkController.getInstance().requestSubscribeBroadcast();
                }

            } else if (result != 61) {
                // The delay comes from the controller in seconds; for example, 30 becomes 30000
                // milliseconds below.
                int accessTime = NNINetworkController.getInstance().getRandomAccessTimeInSec();
                // 기존에 있던 subscribe 예약 삭제하고 새로 예약
                handler.removeCallbacks(subscribeRetryRunnable);
                // The delay is in seconds and is converted to milliseconds. Removing the callback
                // first keeps at most one subscribe retry pending.
                handler.postDelayed(subscribeRetryRunnable, accessTime * 1000);
                Logger.d("retry subscribe scheduled after " + accessTime + " sec");
            }
        } catch (Exception e) {
            Logger.e( e);
        }
    }

    private void resetSubscriptions() {
        // The records are marked failed before the resubscribe is sent, so they become successful
        // again only when a new subscribe result arrives.
        checkSubscriptionsAndStopIfEmpty();
        requestSubscribeAll();
        checkServiceContextAvailable();
    }

    private void handleUnsubscribeResult(int transCode, JSONObject packet) {
        Logger.i("NniBaseRoutePacket.onUnsubscribeResult(): onUnSubscribeResult " + packet.toString());
        try {
            JSONArray parameter = packet.getJSONArray("parameter");

            int result = parameter.getInt(0);
            List<NNIConnectedData.SubscribeInfo> list = NNIConnectedData.getInstance().getSubscribeInfoListByTransId(transCode);

            // On success each matching record is removed by service id, and the controller stops
            // once the map is empty.
            if (result == 0) {
                for (NNIConnectedData.SubscribeInfo info : list) {
                    info.setSuccess(true);
                    NNIConnectedData.getInstance().removeSubscribeInfo(info.getServiceId());
                }

                if (NNIConnectedData.getInstance().getSubscribeMap().size() == 0) {
                    NNINetworkController.getInstance().stop();
                }
            } else {
                // Unlike the subscribe path, any non-zero result here schedules a retry, with the
                // same single pending callback rule.
                int accessTime = NNINetworkController.getInstance().getRandomAccessTimeInSec();
                // 기존에 있던 unsubscribe 예약 삭제하고 새로 예약
                handler.removeCallbacks(unsubscribeRetryRunnable);
                handler.postDelayed(unsubscribeRetryRunnable, accessTime * 1000);
                Logger.d("retry unsubscribe scheduled after " + accessTime + " sec");
            }
        } catch (Exception e) {
            Logger.e( e);
        }
    }


    private void checkSubscriptionsAndStopIfEmpty() {
        // When the map is empty the controller is stopped and the loop below has nothing to reset.
        if (NNIConnectedData.getInstance().getSubscribeMap().isEmpty()) {
            Logger.i("Subscribe ServiceId is not exist, Stop NNI Service");
            NNINetworkController.getInstance().stop();
        }

        // subscribeMap 의 모든 정보를 실패로 초기화
        for (NNIConnectedData.SubscribeInfo info : NNIConnectedData.getInstance().getSubscribeMap().values()) {
            info.setSuccess(false);
        }
    }

    /**
     * onRoutePacket already holds this monitor when it calls here, and Java monitors are
     * re-entrant, so this does not block.
     */
    private synchronized void handleNotiPushEvent(int transCode, JSONObject packet) {
        Service context = NNINetworkController.getInstance().getServiceContext();
        // Without a service context the whole packet is dropped and none of its events are
        // acknowledged.
        if (context == null) {
            return;
        }

        try {
            JSONArray parameter = packet.getJSONArray("parameter");

            int count = parameter.length();
            // Each item is an array of the form [unused, eventId, serviceId, categoryId, from,
            // message].
            for (int i = 0; i < count; i++) {
                JSONArray item = parameter.getJSONArray(i);

                // 첫 번째 값은 사용하지 않는다.
                item.getInt(0);

                String eventId = item.getString(1);
                String serviceId = item.getString(2);
                int categoryId = item.getInt(3);
                String from = item.getString(4);
                String message = item.getString(5);

                // The target id is looked up before the duplicate check because both paths
                // acknowledge with it.
                String targetId = NNIConnectedData.getInstance().getServiceTargetId(serviceId);

                // Example: events a, a for one service send one broadcast and two
                // acknowledgements, while events a, b, a send three broadcasts because b replaced
                // a.
                if (eventId.equals(lastEventIds.get(serviceId))) {
                    Logger.w("[Recv] NPushBaseRoutePacket.onNotiPushEvent() : already Received.  eventId: " + eventId);
                    NNIRequestApi.responseNotiPushEvent(eventId, serviceId, categoryId, targetId);
                    continue;
                }

                lastEventIds.put(serviceId, eventId);

                NNIConnectedData.SubscribeInfo info = NNIConnectedData.getInstance().getSubscribeInfo(serviceId);

                // The category and the package are both set to the subscribing app's package, so
                // the broadcast is aimed at that app.
                Intent pushMessage = new Intent()
                        .setAction(NNIIntent.ACTION_FROM_NNI_MESSAGE)
                        .addCategory(info.getPackageName());

                pushMessage.putExtra("eventId", eventId);
                pushMessage.putExtra("serviceId", serviceId);
                pushMessage.putExtra("categoryId", categoryId);
                pushMessage.putExtra("from", from);
                pushMessage.putExtra("message", message);
                // ANDROID 3.1+
                // FLAG_INCLUDE_STOPPED_PACKAGES
                // If set, this intent will always match any components in packages that are currently stopped.
                // 이 문장의 의미는 package가 stop 되어 있는 상태라도 이 intent는 component 들과 match 되어야 한다는 의미.
                pushMessage.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                pushMessage.setPackage(info.getPackageName());

                // When the permission check returns false the broadcast is skipped, but the event
                // is still acknowledged below.
                boolean success = PermissionManager.checkAndUpdateIntent(context, pushMessage);

                String logMessage = "[Recv] " + getClass().getSimpleName() +
                        "Nni.onNotiPushEvent()  eventId: " + eventId + ", serviceId: " + serviceId + ", categoryId: " + categoryId + ", sender: " + from;

                if (success) {
                    context.sendBroadcast(pushMessage);
                    Logger.i(logMessage);
                } else {
                    Logger.e(logMessage);
                }
                // Every event that gets this far is acknowledged, whether or not it was broadcast.
                NNIRequestApi.responseNotiPushEvent(eventId, serviceId, categoryId, targetId);
            }
        } catch (Exception e) {
            // An exception stops the remaining items; earlier items have already been broadcast
            // and acknowledged.
            Logger.e( e);
        }
    }

    /**
     * 단말에 저장된 모든 subscribe data를 전송한다.
     */
    private void requestSubscribeAll() {
        try {
            // A JSON build failure is only logged, so nothing is sent and no retry is scheduled.
            NNIRequestApi.subscribeAllService();
        } catch (JSONException e) {
            Logger.e( e);
        }
    }

    /**
     * 모든 서비스의 unsubscribe 를 요청한다.
     */
    private void requestUnsubscribeAll() {
        try {
            // A JSON build failure is only logged, so nothing is sent and no retry is scheduled.
            NNIRequestApi.unsubscribeAllService();
        } catch (JSONException e) {
            Logger.e( e);
        }
    }

    private void checkServiceContextAvailable() {
        if (NNINetworkController.getInstance().getServiceContext() == null) {
        }
    }

}
