/*
 * Drives the push link inside the hosting service. App subscribe and unsubscribe intents and the
 * service's own alarm intents all arrive through handleRequestIntent, which starts the link on
 * demand and ends it when no subscription is left. Connecting has two stages on one socket: a
 * lookup connect whose answer names the push server, then a push server connect. The socket's
 * reader runs on a daemon thread and posts packets and status changes to the main looper, while
 * outgoing requests queue in pendingRequests and go out in one posted flush. The shutdown flag
 * gates every alarm, connect and packet, so start clears it before scheduling anything and
 * shutdown sets it before tearing down.
 */
package com.nhn.nni.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;
import com.nhn.nni.NNIPreferences;
import com.nhn.nni.library.PermissionManager;
import com.nhn.npush.NPushMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the push link inside the push service (its service context): connects to the lookup server,
 * then to the push server it names, hands each received packet to the {@link Routing} (the
 * {@link NNIBaseRoutePacket}) and each status change to the {@link NNIVirtualConnectionLayer}, and
 * keeps the subscriptions the apps ask for.
 * <p>
 * Everything runs on the main thread, as a service does: the socket's event thread only posts what
 * it reads and each status change there. Retries, the ping timer and the lookup backoff are alarms
 * that start the service with its own request ({@link NNIIntent#ACTION_REGISTER}, "serviceid"
 * {@value #SELF}, "requestCode").
 */
public class NNINetworkController {

    /** Takes each packet received from the servers. */
    public interface Routing {
        /**
         * commandId and transCode are the packet's "command" and "transid" fields, read with -1
         * and 0 as defaults.
         */
        void onRoutePacket(int commandId, int transCode, JSONObject packet);
    }

    /**
     * Marks alarm intents as the service's own; app requests carry their id under "serviceId", so
     * this lowercase extra is absent from them and they are treated as subscribes.
     */
    static final String SELF = "nniclient_self";
    /**
     * These codes are also the PendingIntent request codes, so each alarm kind is its own
     * PendingIntent and setting one never replaces another.
     */
    static final int REQUEST_CODE_RETRY_LOOKUP = 0;
    static final int REQUEST_CODE_PING = 1;
    static final int REQUEST_CODE_RETRY_CONNECT = 2;
    static final int REQUEST_CODE_MESSAGE_RESPONSE = 5;

    /** A connect or ping must be answered within this time, or the connect is retried. */
    static final long WAIT_FOR_RESPONSE_MS = 30000L;
    /**
     * Bounds of the doubling push server retry delay: 10 s, 20 s, 40 s up to 320 s, then held at
     * 480 s.
     */
    static final long RETRY_CONNECT_MIN_MS = 10000L;
    static final long RETRY_CONNECT_MAX_MS = 480000L;
    /**
     * Lookup backoff in ms: below LIMIT_BACKOFF_MS it doubles; at or above it, it becomes
     * MAX_BACKOFF_MS and stays there.
     */
    static final int LIMIT_BACKOFF_MS = 480000;
    static final int MAX_BACKOFF_MS = 720000;
    /**
     * Used until a connect packet gives a positive ping interval.
     */
    static final long DEFAULT_PING_INTERVAL_MS = 600000L;

    private static NNINetworkController instance;

    /** Requests handed over and not yet written; a subscribe-all drops the ones before it. */
    final List<JSONObject> pendingRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Lookup connects that failed in a row. */
    final AtomicInteger refuseLookupRetryCount = new AtomicInteger(0);
    /** The last push server retry delay; 0 starts again from the shortest. */
    long retryConnectInterval = 0L;
    long rsaKeyMTime;
    long rsaKeyUpdateRequestMTime;
    long rsaUpdatePacketLatency;

    private final Random random = new Random();
    /**
     * Set by onServiceCreate; alarms, broadcasts and the wake lock all use it, and most of them do
     * nothing while it is null.
     */
    private volatile Service serviceContext;
    /**
     * Starts true: nothing runs until the first subscribe or unsubscribe calls start.
     */
    private volatile boolean shutdown = true;
    private Handler handler;
    private NNIBaseRoutePacket routePacket;
    /**
     * The channel instance the listeners were set on, so they are set once per instance.
     */
    private NNISocketChannel listenedChannel;
    private NetworkConnectivityReceiver connectivityReceiver;
    /**
     * The context the receiver was registered with, kept so unregistering uses that same one even
     * after serviceContext changes.
     */
    private Context receiverContext;
    /**
     * The thread running the socket's read loop; connect keeps at most one alive.
     */
    private Thread eventThread;
    private long pingIntervalMs = DEFAULT_PING_INTERVAL_MS;

    private final Runnable flushRequests = new Runnable() {
        @Override
        public void run() {
            // Copy and clear under the list's own lock so that a request added meanwhile lands in
            // the next flush instead of being lost; the sends run outside the lock.
            List<JSONObject> requests;
            synchronized (pendingRequests) {
                requests = new ArrayList<JSONObject>(pendingRequests);
                pendingRequests.clear();
            }
            for (JSONObject request : requests) {
                // A failed send is logged and the remaining requests still go out; the failed one
                // is not queued again.
                try {
                    channel().sendRequestPacket(request);
                } catch (IOException e) {
                    Logger.e(e);
                }
            }
        }
    };

    private NNINetworkController() {
    }

    public static synchronized NNINetworkController getInstance() {
        if (instance == null) {
            instance = new NNINetworkController();
        }
        return instance;
    }

    public Service getServiceContext() {
        return serviceContext;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public int getCurrentNetworkStatus() {
        return NNISocketChannel.getInstance().getCurrentNetworkStatus();
    }

    // ---- the hosting service

    /**
     * The push service was created: it becomes the service context. The link starts with the first
     * subscribe request.
     */
    public void onServiceCreate(Service service) {
        // A different service instance while the link runs: the old link ends first, since its
        // alarms and receiver belong to the old context.
        if (serviceContext != null && serviceContext != service && !shutdown) {
            shutdown();
        }
        serviceContext = service;
    }

    /** The push service is destroyed: the link ends if it still runs. */
    public void onServiceDestroy(Service service) {
        // A destroy of a service that is no longer the context leaves the link alone.
        if (service == serviceContext && !shutdown) {
            shutdown();
        }
    }

    /** A request to the push service: subscribe, unsubscribe, or its own alarm or response. */
    public void handleRequestIntent(Intent intent) {
        String action = intent.getAction();
        Logger.i("NNINetworkController.handleRequestIntent(): " + action);
        if (NNIIntent.ACTION_REGISTER.equals(action) && !SELF.equals(intent.getStringExtra("serviceid"))) {
            subscribe(intent);
            return;
        }
        if (NNIIntent.ACTION_REGISTER.equals(action)) {
            handleSelfRequest(intent.getIntExtra("requestCode", -1));
        } else if (NNIIntent.ACTION_UNREGISTER.equals(action)) {
            unsubscribe(intent);
        }
        if (shutdown && serviceContext != null) {
            // no link runs and none is asked for: the service has nothing to do
            serviceContext.stopSelf();
        }
    }

    private void start() {
        if (serviceContext == null) {
            return;
        }
        // Cleared first because setAlarm and connect do nothing while shutdown is true.
        shutdown = false;
        if (routePacket == null) {
            routePacket = new NNIBaseRoutePacket();
        }
        registerConnectivityReceiver();
        // Fresh backoff and counters, then the lookup connect and a first lookup retry alarm in
        // case that connect goes unanswered.
        NNIPreferences.resetBackoff(serviceContext);
        NNIConnectedData.getInstance().setLookup(false);
        NNIVirtualConnectionLayer.getInstance().resetLookupRetryCount();
        refuseLookupRetryCount.set(0);
        retryConnectInterval = 0L;
        resetConnectLookupServer();
        scheduleBackoff();
    }

    /** Ends the link: alarms, socket and connectivity receiver; the service stops itself. */
    public void stop() {
        Logger.i("NNINetworkController.stop()");
        shutdown();
        if (serviceContext != null) {
            serviceContext.stopSelf();
        }
    }

    private void shutdown() {
        // Set first so callbacks, packets and alarms that arrive during teardown are ignored.
        shutdown = true;
        cancelAlarm(REQUEST_CODE_RETRY_LOOKUP);
        cancelAlarm(REQUEST_CODE_PING);
        cancelAlarm(REQUEST_CODE_RETRY_CONNECT);
        mainHandler().removeCallbacks(flushRequests);
        pendingRequests.clear();
        disconnect();
        unregisterConnectivityReceiver();
        NNIConnectedData.getInstance().setLookup(false);
        NNIConnectedData.getInstance().setConnectionId(null);
        // All holds are dropped together: the count restarts at 0 and the lock is released however
        // many holds there were.
        NNIConstant.wakeLockRefCount.set(0);
        PermissionManager.WakeLockWrapper.getInstance(serviceContext).release();
    }

    // ---- requests of the apps

    private void subscribe(Intent intent) {
        // A request without a service id, or one that comes before the service exists, is dropped.
        String serviceId = intent.getStringExtra("serviceId");
        if (serviceId == null || serviceContext == null) {
            Logger.e("NNINetworkController.subscribe(): no service id");
            return;
        }
        String packageName = intent.getStringExtra("packageName");
        if (packageName == null) {
            // With no package extra, the creator of the app's PendingIntent names the package;
            // failing that, this service's own package does.
            PendingIntent app = intent.getParcelableExtra("app");
            packageName = app != null ? app.getCreatorPackage() : serviceContext.getPackageName();
        }
        String targetId = intent.getStringExtra("targetId");
        if (targetId == null || targetId.length() == 0) {
            // An empty or missing target means the device id for message type 16, which is made
            // once and then kept.
            targetId = NPushMessaging.getDeviceId(serviceContext, 16);
        }
        if (shutdown) {
            start();
        }
        // Counted in wakeLockRefCount; it is let go on a REQUEST_CODE_MESSAGE_RESPONSE request or
        // on shutdown.
        acquireWakeLock();

        NNIConnectedData data = NNIConnectedData.getInstance();
        NNIConnectedData.SubscribeInfo kept = data.getSubscribeInfo(serviceId);
        int status = getCurrentNetworkStatus();
        // The same subscription (type 0, same target and package) is kept as it is; anything else
        // replaces the entry, and the remove comes before the add because addSubscribeInfo keeps
        // an existing entry.
        if (kept != null && kept.getType() == 0 && kept.getTargetId().equals(targetId)
                && packageName.equals(kept.getPackageName())) {
            // A kept entry is answered at once only if the server confirmed it and status is 7;
            // otherwise it is sent again below.
            if (kept.isSuccess() && status == 7) {
                // already subscribed: the app is told again
                sendRegistration(kept, false);
                return;
            }
        } else {
            data.removeSubscribeInfo(serviceId);
            data.addSubscribeInfo(new NNIConnectedData.SubscribeInfo(serviceId, packageName, targetId, 0));
        }
        Logger.i("NNINetworkController.subscribe(): " + serviceId + " / " + packageName + " / " + targetId);
        // In status 7 or 9 the whole subscription set is sent now; in any other status the entry
        // waits in the map.
        if (status == 7 || status == 9) {
            requestSubscribeAll();
        }
    }

    private void unsubscribe(Intent intent) {
        String serviceId = intent.getStringExtra("serviceId");
        NNIConnectedData data = NNIConnectedData.getInstance();
        NNIConnectedData.SubscribeInfo info = data.getSubscribeInfo(serviceId);
        // An unknown or null service id, or one already marked for unsubscribe, is ignored.
        if (info == null || info.getType() == 1) {
            Logger.w("NNINetworkController.unsubscribe(): " + serviceId + " is not subscribed");
            return;
        }
        if (info.isSuccess()) {
            // known to the push server: unsubscribed there now, or once the link is back
            info.setType(1);
            info.setSuccess(false);
            if (shutdown) {
                start();
            }
            int status = getCurrentNetworkStatus();
            // Outside status 7 or 9 the entry stays marked type 1 and unsent, to go out with a
            // later unsubscribeAllService call, such as the one after command 36359.
            if (status == 7 || status == 9) {
                acquireWakeLock();
                try {
                    NNIRequestApi.unsubscribeAllService();
                } catch (JSONException e) {
                    Logger.e(e);
                }
            }
        } else {
            // never sent: nothing to tell the push server
            data.removeSubscribeInfo(serviceId);
            sendRegistration(info, true);
            // Removing the last subscription ends the link and the service.
            if (data.getSubscribeMap().isEmpty()) {
                stop();
            }
        }
    }

    private void handleSelfRequest(int requestCode) {
        Logger.i("NNINetworkController: own request " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_RETRY_LOOKUP:
                // Once the lookup has answered, a stale retry alarm does nothing; otherwise the
                // next retry is scheduled before this one connects, so the chain goes on if this
                // connect never answers.
                if (!shutdown && !NNIConnectedData.getInstance().isLookup()) {
                    scheduleBackoff();
                    resetConnectLookupServer();
                }
                break;
            case REQUEST_CODE_PING:
                if (shutdown) {
                    break;
                }
                // The alarm set after the health check is cancelled by
                // resetScheduleCheckClientPingTimer when an answer comes; without status 7 and
                // with no subscriptions, there is nothing to keep up.
                if (getCurrentNetworkStatus() == 7) {
                    try {
                        NNIRequestApi.requestClientHealthCheck();
                    } catch (JSONException e) {
                        Logger.e(e);
                    }
                    // unanswered, the link is made again
                    setRetryConnectAlarmManager(WAIT_FOR_RESPONSE_MS);
                } else if (NNIConnectedData.getInstance().getSubscribeMap().isEmpty()) {
                    stop();
                }
                break;
            case REQUEST_CODE_RETRY_CONNECT:
                if (shutdown) {
                    break;
                }
                if (NNIConnectedData.getInstance().getSubscribeMap().isEmpty()) {
                    stop();
                } else {
                    Logger.i("NNINetworkController: retry connect");
                    // a failed connect schedules the next retry (NNIVirtualConnectionLayer); one left
                    // unanswered is tried again after this wait
                    setRetryConnectAlarmManager(WAIT_FOR_RESPONSE_MS);
                    // The stage that was reached is retried: the push server once the lookup
                    // answered, the lookup otherwise.
                    if (NNIConnectedData.getInstance().isLookup()) {
                        resetConnectNPushServer();
                    } else {
                        resetConnectLookupServer();
                    }
                }
                break;
            case REQUEST_CODE_MESSAGE_RESPONSE:
                releaseWakeLock();
                break;
            default:
                break;
        }
    }

    // ---- the socket

    private NNISocketChannel channel() {
        // The listeners are set once per channel instance and only post to the main looper, so
        // packets and status changes run on the thread that owns the other state, in the order the
        // socket thread saw them.
        NNISocketChannel channel = NNISocketChannel.getInstance();
        if (listenedChannel != channel) {
            channel.setReceivedPacket(new NNISocketChannel.ReceivedPacket() {
                @Override
                public void onReceivedPacket(final JSONObject packet) {
                    mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            receivedPacket(packet);
                        }
                    });
                }
            });
            channel.setNetworkStatusChanged(new NNISocketChannel.NetworkStatusChanged() {
                @Override
                public void onNetworkStatusChanged(final int networkStatus) {
                    mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            networkStatusChanged(networkStatus);
                        }
                    });
                }
            });
            listenedChannel = channel;
        }
        return channel;
    }

    private Handler mainHandler() {
        // Always bound to the main looper, and made on first use.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Opens the socket to the lookup server and sends the request once connected. */
    void connectLookupServer(JSONObject request) {
        // Server type 0 is the lookup server and 1 the push server, as these two callers pass
        // them.
        connect(0, request);
    }

    /** Opens the socket to the push server the lookup named and sends the request once connected. */
    void connectNPushServer(JSONObject request) {
        connect(1, request);
    }

    private void connect(int serverType, JSONObject request) {
        if (shutdown) {
            return;
        }
        NNISocketChannel channel = channel();
        try {
            // one socket at a time: the previous one and its event thread end first
            channel.closeNPushSocket();
            endEventThread();
            // The read thread starts only when the connect returned 0 and the link wasn't shut
            // down meanwhile; the channel itself is the Runnable.
            if (channel.connectNPushServer(serverType, request) == 0 && !shutdown) {
                eventThread = new Thread(channel, "NNI-socket");
                // Daemon, so it never keeps the process alive.
                eventThread.setDaemon(true);
                eventThread.start();
            }
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    private void endEventThread() {
        Thread thread = eventThread;
        // Cleared before the wait so a new connect sees no thread; a thread is never joined from
        // itself, which would wait forever.
        eventThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                // Waits at most 2 s; if this wait is interrupted, the interrupt flag is set again
                // for the caller.
                thread.join(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void disconnect() {
        try {
            channel().disconnectNPushServer();
        } catch (IOException e) {
            Logger.e(e);
        }
        endEventThread();
    }

    public void disconnectLookupServer() {
        disconnect();
    }

    public void disconnectNPushServer() {
        disconnect();
    }

    public void resetConnectLookupServer() {
        try {
            channel().resetConnectLookupServer();
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    public void resetConnectNPushServer() {
        try {
            channel().resetConnectNPushServer();
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    /** Hands the request to the socket; requests made together go out together, in order. */
    void requestApi(JSONObject request) {
        // Removing and then posting keeps a single flush queued; every request added before it
        // runs goes out in that flush, in the order added.
        pendingRequests.add(request);
        mainHandler().removeCallbacks(flushRequests);
        mainHandler().post(flushRequests);
    }

    private void networkStatusChanged(int networkStatus) {
        if (shutdown) {
            return;
        }
        // Status -1 or 4 before any lookup answer counts as a refused lookup; the count restarts
        // on a valid answer or a new start.
        if ((networkStatus == -1 || networkStatus == 4) && !NNIConnectedData.getInstance().isLookup()) {
            refuseLookupRetryCount.incrementAndGet();
        }
        NNIVirtualConnectionLayer.getInstance().process(networkStatus);
    }

    private void receivedPacket(JSONObject packet) {
        // Packets that were already posted when the link shut down are dropped.
        if (shutdown || packet == null) {
            return;
        }
        int command = packet.optInt("command", -1);
        int transId = packet.optInt("transid", 0);
        NNIConnectedData data = NNIConnectedData.getInstance();
        switch (command) {
            case 3401: // lookup answer: [result, push server name, port]
                // A lookup answer without a usable server closes the socket and is not routed; the
                // retry alarms stay set.
                if (!takeLookupAnswer(packet)) {
                    Logger.e("NNINetworkController: lookup answer without a push server " + packet);
                    disconnectLookupServer();
                    return;
                }
                break;
            case 36353: // push server connected: [connection id, ping interval in s]
                JSONArray connected = packet.optJSONArray("parameter");
                if (connected != null) {
                    data.setConnectionId(connected.optString(0, null));
                    // Seconds to ms: 300 gives 300000; a value of 0, a negative value or a missing
                    // one gives the default 600000.
                    long ping = connected.optLong(1, 0L) * 1000L;
                    pingIntervalMs = ping > 0 ? ping : DEFAULT_PING_INTERVAL_MS;
                }
                break;
            case 36355: // subscribe result
                if (resultCode(packet) == 0) {
                    // Subscriptions last sent under this transid are confirmed to their apps; the
                    // retry-connect alarm is cancelled, its delay starts again at 10 s, and pings
                    // begin.
                    for (NNIConnectedData.SubscribeInfo info : data.getSubscribeInfoListByTransId(transId)) {
                        sendRegistration(info, false);
                    }
                    cancelAlarm(REQUEST_CODE_RETRY_CONNECT);
                    retryConnectInterval = 0L;
                    schedulePing();
                }
                break;
            case 36356: // unsubscribe result
                if (resultCode(packet) == 0) {
                    // The apps whose unsubscribe went out under this transid learn that they are
                    // unregistered.
                    for (NNIConnectedData.SubscribeInfo info : data.getSubscribeInfoListByTransId(transId)) {
                        sendRegistration(info, true);
                    }
                }
                break;
            default:
                break;
        }

        // Every packet except a failed lookup answer reaches the routing after the handling above,
        // so the routing sees the state already updated.
        routePacket.onRoutePacket(command, transId, packet);

        if (command == 36359 && !shutdown) {
            // with the key in use again, unsubscribes that waited for the link go out too
            try {
                NNIRequestApi.unsubscribeAllService();
            } catch (JSONException e) {
                Logger.e(e);
            }
        }
    }

    private boolean takeLookupAnswer(JSONObject packet) {
        JSONArray parameter = packet.optJSONArray("parameter");
        // Valid only with result 0, a non-empty name and a positive port; for example [0, "host",
        // 0] fails on the port.
        if (parameter == null || parameter.optInt(0, -1) != 0) {
            return false;
        }
        String name = parameter.optString(1, "");
        int port = parameter.optInt(2, 0);
        if (name.length() == 0 || port <= 0) {
            return false;
        }
        NNIConstant.setServerHost(name, port);
        // Marks the lookup stage as done, so lookup retry alarms stop and later retries go to the
        // push server.
        NNIConnectedData.getInstance().setLookup(true);
        NNIVirtualConnectionLayer.getInstance().resetLookupRetryCount();
        refuseLookupRetryCount.set(0);
        cancelAlarm(REQUEST_CODE_RETRY_LOOKUP);
        // the push server must be connected and subscribed in time, or it is tried again
        setRetryConnectAlarmManager(WAIT_FOR_RESPONSE_MS);
        return true;
    }

    private static int resultCode(JSONObject packet) {
        JSONArray parameter = packet.optJSONArray("parameter");
        // -1 when the packet has no parameter array or no number at index 0.
        return parameter == null ? -1 : parameter.optInt(0, -1);
    }

    private void requestSubscribeAll() {
        try {
            NNIRequestApi.subscribeAllService();
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    // ---- what the apps are told

    private void sendRegistration(NNIConnectedData.SubscribeInfo info, boolean unregistered) {
        Service context = serviceContext;
        if (context == null) {
            return;
        }
        // Addressed to the app's package, with that package as its category, and delivered even to
        // an app that was force-stopped.
        Intent registration = new Intent(NNIIntent.ACTION_FROM_NNI_REGISTRATION)
                .addCategory(info.getPackageName())
                .setPackage(info.getPackageName())
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        registration.putExtra("serviceId", info.getServiceId());
        registration.putExtra("targetId", info.getTargetId());
        registration.putExtra("isUnregistered", unregistered);
        // Sent only when PermissionManager.checkAndUpdateIntent returns true; otherwise the app is
        // not told.
        if (PermissionManager.checkAndUpdateIntent(context, registration)) {
            Logger.i("NNINetworkController: " + (unregistered ? "unregistered " : "registered ")
                    + info.getServiceId() + " / " + info.getTargetId() + " to " + info.getPackageName());
            context.sendBroadcast(registration);
        }
    }

    /** Asks the other apps on the device to subscribe again (an app that shares the link). */
    void requestSubscribeBroadcast() {
        Service context = serviceContext;
        if (context == null) {
            return;
        }
        // Not addressed to a package: every receiver of this action gets it, along with this app's
        // package name.
        Intent event = new Intent(NNIIntent.ACTION_FROM_NNI_EVENT);
        event.putExtra("event", "Request Subscribe");
        event.putExtra("packageName", context.getPackageName());
        context.sendBroadcast(event);
    }

    // ---- timers and retries

    /** Seconds to wait before a refused subscribe or unsubscribe is sent again: 10 to 59. */
    int getRandomAccessTimeInSec() {
        return 10 + random.nextInt(50);
    }

    /** The ping timer starts over (an answer came). */
    void resetScheduleCheckClientPingTimer() {
        // An answer ends the wait: the retry-connect alarm is cancelled and the next ping is set
        // one interval ahead.
        cancelAlarm(REQUEST_CODE_RETRY_CONNECT);
        schedulePing();
    }

    private void schedulePing() {
        setAlarm(REQUEST_CODE_PING, pingIntervalMs);
    }

    /** Schedules the next lookup retry within the backoff, and doubles the backoff up to a limit. */
    void scheduleBackoff() {
        Service context = serviceContext;
        if (context == null) {
            return;
        }
        int backoff = NNIPreferences.getBackoff(context);
        // The delay lies in [backoff/2, 3·backoff/2): with a backoff of 2000 it is 1000 to 2999 ms
        // and the stored backoff becomes 4000; the backoff must be positive, since nextInt rejects
        // 0.
        int delay = backoff / 2 + random.nextInt(backoff);
        Logger.d("NNINetworkController: lookup retry in " + delay + " ms (backoff " + backoff + ")");
        setAlarm(REQUEST_CODE_RETRY_LOOKUP, delay);
        // For example, 300000 doubles to 600000; at 600000 or more it becomes 720000 and stays
        // there.
        NNIPreferences.setBackoff(context, backoff < LIMIT_BACKOFF_MS ? backoff * 2 : MAX_BACKOFF_MS);
    }

    /** The push server connect is tried again after a delay that doubles each time, up to a limit. */
    void setRetryConnectAlarmManager() {
        // The delay goes 0 → 10000, then 20000, 40000 up to 320000, then 480000 from then on.
        retryConnectInterval = retryConnectInterval == 0L ? RETRY_CONNECT_MIN_MS
                : Math.min(retryConnectInterval * 2, RETRY_CONNECT_MAX_MS);
        setRetryConnectAlarmManager(retryConnectInterval);
    }

    void setRetryConnectAlarmManager(long delayMs) {
        setAlarm(REQUEST_CODE_RETRY_CONNECT, delayMs);
    }

    /**
     * Lookup connects came without an answer too often: no more lookup retries until a lost network
     * schedules them again ({@link NetworkConnectivityReceiver}) or the link starts again.
     */
    void onLookupRetryConnectOver() {
        Logger.w("NNINetworkController: lookup retries are over");
        // The socket is closed too, since no answer is awaited any more.
        cancelAlarm(REQUEST_CODE_RETRY_LOOKUP);
        disconnectLookupServer();
    }

    /**
     * The lookup server refused too often: no more lookup retries until a lost network schedules them
     * again ({@link NetworkConnectivityReceiver}) or the link starts again.
     */
    void onRefuseLookupRetryConnectOver() {
        Logger.w("NNINetworkController: lookup server refused, retries are over");
        cancelAlarm(REQUEST_CODE_RETRY_LOOKUP);
    }

    private PendingIntent alarmIntent(int requestCode) {
        Service context = serviceContext;
        // Aimed at this very service class, with the same action that apps use plus the self id,
        // so handleRequestIntent tells it apart by the extra.
        Intent intent = new Intent(NNIIntent.ACTION_REGISTER).setClassName(context, context.getClass().getName());
        intent.putExtra("serviceid", SELF);
        intent.putExtra("requestCode", requestCode);
        // The same request code and intent give the same PendingIntent, so cancelAlarm matches
        // what setAlarm set; FLAG_UPDATE_CURRENT refreshes the extras.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setAlarm(int requestCode, long delayMs) {
        Service context = serviceContext;
        if (context == null || shutdown) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, ignores wall clock changes and wakes the
        // device; setting the same PendingIntent again replaces the earlier alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                alarmIntent(requestCode));
    }

    private void cancelAlarm(int requestCode) {
        Service context = serviceContext;
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(requestCode));
    }

    // ---- wake lock and connectivity

    private void acquireWakeLock() {
        NNIConstant.wakeLockRefCount.incrementAndGet();
        // The count tracks holds; a failed acquire takes its increment back.
        if (!PermissionManager.WakeLockWrapper.getInstance(serviceContext).acquire(1500L)) {
            NNIConstant.wakeLockRefCount.decrementAndGet();
        }
    }

    private void releaseWakeLock() {
        // Released only when the count reaches 0; an extra release puts the count back to 0
        // instead of letting it go negative.
        if (NNIConstant.wakeLockRefCount.decrementAndGet() <= 0) {
            NNIConstant.wakeLockRefCount.set(0);
            PermissionManager.WakeLockWrapper.getInstance(serviceContext).release();
        }
    }

    private void registerConnectivityReceiver() {
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new NetworkConnectivityReceiver();
        receiverContext = serviceContext;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 the receiver is registered as not exported; the connectivity broadcast
        // comes from the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            receiverContext.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            receiverContext.registerReceiver(connectivityReceiver, filter);
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver == null) {
            return;
        }
        try {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException; it
            // is logged and the fields are cleared anyway.
            receiverContext.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e);
        }
        connectivityReceiver = null;
        receiverContext = null;
    }
}
