/*
 * Holds the shared state of the push link in one lazily made instance: a thread-safe map of
 * subscriptions keyed by service id, plus volatile fields for the lookup result and the connection
 * id. The socket's thread and the main thread can both read and write these fields and still see
 * each other's writes. Subscriptions are added first-wins, looked up by service id, and gathered
 * by the transaction id they were last sent under, so a server result can be matched back to the
 * apps that asked.
 */
package com.nhn.nni.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the push service knows of its link: whether the lookup answered (then the push server is
 * known), the connection id the push server gave, and the apps' subscriptions by service id.
 */
public class NNIConnectedData {

    private static NNIConnectedData instance;

    private final Map<String, SubscribeInfo> subscribeMap = new ConcurrentHashMap<String, SubscribeInfo>();
    private volatile boolean lookup;
    private volatile String connectionId;

    private NNIConnectedData() {
    }

    /**
     * Synchronized so that two threads calling it for the first time get the same instance.
     */
    public static synchronized NNIConnectedData getInstance() {
        if (instance == null) {
            instance = new NNIConnectedData();
        }
        return instance;
    }

    /** The subscriptions by service id. */
    public Map<String, SubscribeInfo> getSubscribeMap() {
        // The live map, not a copy: callers that iterate or change it act on the shared state.
        return subscribeMap;
    }

    public SubscribeInfo getSubscribeInfo(String serviceId) {
        // The null check is needed because a ConcurrentHashMap throws NullPointerException on a
        // null key; null in gives null out.
        return serviceId == null ? null : subscribeMap.get(serviceId);
    }

    /** Adds the subscription, or answers the one already kept for its service id. */
    public SubscribeInfo addSubscribeInfo(SubscribeInfo info) {
        // putIfAbsent is atomic, so of two racing adds for one service id only the first is stored
        // and both callers get that one; to replace an entry, remove it first, as the controller's
        // subscribe does.
        SubscribeInfo kept = subscribeMap.putIfAbsent(info.getServiceId(), info);
        return kept == null ? info : kept;
    }

    public void removeSubscribeInfo(String serviceId) {
        subscribeMap.remove(serviceId);
    }

    /** The subscriptions last sent under the transaction id. */
    public List<SubscribeInfo> getSubscribeInfoListByTransId(int transId) {
        // A fresh list on each call, empty when nothing matches; the map's iterator is weakly
        // consistent, so changes made meanwhile don't throw.
        List<SubscribeInfo> list = new ArrayList<SubscribeInfo>();
        for (SubscribeInfo info : subscribeMap.values()) {
            if (info.getTransId() == transId) {
                list.add(info);
            }
        }
        return list;
    }

    /** The target id subscribed for the service, or null. */
    public String getServiceTargetId(String serviceId) {
        SubscribeInfo info = getSubscribeInfo(serviceId);
        return info == null ? null : info.getTargetId();
    }

    public boolean isLookup() {
        return lookup;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * One app service's subscription: service id, the app's package, its target id, type 0
     * (subscribe) or 1 (unsubscribe), the transaction id it was last sent under and whether that
     * went through.
     */
    public static class SubscribeInfo {

        private final String serviceId;
        private final String packageName;
        private final String targetId;
        /**
         * type, transId and success change after creation and are read on other threads, hence
         * volatile; serviceId, packageName and targetId are fixed, so a new target needs a new
         * entry.
         */
        private volatile int type;
        private volatile int transId;
        private volatile boolean success;

        public SubscribeInfo(String serviceId, String packageName, String targetId, int type) {
            this.serviceId = serviceId;
            this.packageName = packageName;
            this.targetId = targetId;
            this.type = type;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getTargetId() {
            return targetId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getTransId() {
            return transId;
        }

        public void setTransId(int transId) {
            this.transId = transId;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
