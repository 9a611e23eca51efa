/*
 * Static entry points for native C++ code that map each call onto PromotionManager. Results return
 * through the native callback_ methods, which receive the stored peerClass pointer and an integer
 * id chosen by the caller and echoed back. peerClass is read when each reply is sent, so
 * registerPeerClass must run before replies arrive; otherwise 0 is passed. Status and trigger
 * callbacks also report when the garbage collector finalizes them, after which no further reply
 * can come from that object. Registration calls return a Result with a success flag and message
 * instead of throwing.
 */
package com.linecorp.pion.promotion.cpp;

import android.content.Context;
import android.net.Uri;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionStatusCallback;
import com.linecorp.pion.promotion.callback.TrackingDeeplinkCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.data.PromotionStatus;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.internal.channel.WebUIEventHandlerProxy;
import com.linecorp.pion.promotion.internal.exception.WebUIEventProxyCreationFailException;
import com.linecorp.pion.promotion.internal.util.JsonHelper;

import org.json.JSONException;

public class PromotionCppBridge {

    /**
     * Opaque native pointer stored by registerPeerClass and passed back on every callback; it is 0
     * until set.
     */
    private static long peerClass;

    /**
     * The native methods are implemented in C++; each receives peerClass first and the request id
     * given by native code.
     */
    public static native void callback_onDeeplinkError(long peerClass, int id, int code, String message);

    public static native void callback_onDeeplinkSuccess(long peerClass, int id, String deeplink);

    public static native void callback_onInitializeError(long peerClass, int id, int code, String message);

    public static native void callback_onInitializeSuccess(long peerClass, int id);

    public static native void callback_onPromotionStatusError(long peerClass, int id, int code, String message);

    public static native void callback_onPromotionStatusFinalized(long peerClass, int id);

    public static native void callback_onPromotionStatusSuccess(long peerClass, int id, String status);

    public static native void callback_onTriggerError(long peerClass, int id, int code, String message);

    public static native void callback_onTriggerFinalized(long peerClass, int id);

    public static native void callback_onTriggerMessage(long peerClass, int id, int code, String message);

    /**
     * On success, PromotionStatus is serialized to a JSON string through JsonHelper. If
     * serialization throws JSONException, native code gets an error with the JSON-failed code for
     * the same id instead of a success.
     */
    public static void getPromotionStatus(Context context, String appId, String userKey, final int id) {
        final PromotionStatusCallback callback = new PromotionStatusCallback() {

            // Runs on the finalizer thread when this callback is garbage-collected, possibly long
            // after its reply. It tells native code the id's callback object is gone.
            @Override
            protected void finalize() throws Throwable {
                super.finalize();

                callback_onPromotionStatusFinalized(PromotionCppBridge.peerClass, id);
            }

            @Override
            public void onError(int code, String message) {
                callback_onPromotionStatusError(PromotionCppBridge.peerClass, id, code, message);
            }

            @Override
            public void onSuccess(PromotionStatus promotionStatus) {
                try {
                    callback_onPromotionStatusSuccess(PromotionCppBridge.peerClass, id, JsonHelper.toJson(promotionStatus).toString());
                } catch (JSONException e) {
                    callback_onPromotionStatusError(
                            PromotionCppBridge.peerClass, id,
                            PromotionCallbackError.STATUS_ERROR_JSON_FAILED.CODE,
                            "failed at making PromotionStatus json string"
                    );
                }
            }
        };

        PromotionManager.sharedInstance().getPromotionStatus(context, appId, userKey, callback);
    }

    /**
     * Two independent ids are used: initializeId for the initialization result and deeplinkId for
     * Trackit deeplink results, which come through a separate callback.
     */
    public static void initialize(Context context, String appId, String appVersion, String userKey,
                                  String phaseString, final int initializeId, final int deeplinkId) {
        final InitializeCallback initializeCallback = new InitializeCallback() {
            @Override
            public void onInitializeError(int code, String message) {
                callback_onInitializeError(PromotionCppBridge.peerClass, initializeId, code, message);
            }

            @Override
            public void onInitializeSuccess() {
                callback_onInitializeSuccess(PromotionCppBridge.peerClass, initializeId);
            }
        };

        final TrackingDeeplinkCallback deeplinkCallback = new TrackingDeeplinkCallback() {
            @Override
            public void onDeeplinkError(int code, String message) {
                callback_onDeeplinkError(PromotionCppBridge.peerClass, deeplinkId, code, message);
            }

            @Override
            public void onDeeplinkReceived(String deeplink) {
                callback_onDeeplinkSuccess(PromotionCppBridge.peerClass, deeplinkId, deeplink);
            }
        };

        // phaseString must exactly match a constant name. "RELEASE" works, but "release" makes
        // valueOf throw IllegalArgumentException, and null throws NullPointerException, in both
        // cases before any initialization starts.
        Promotion.Phase phase = Promotion.Phase.valueOf(phaseString);

        PromotionManager.sharedInstance().initialize(context, appId, appVersion, userKey, phase, initializeCallback, deeplinkCallback);
    }

    /**
     * Overwrites any earlier pointer; replies sent after this carry the new value.
     */
    public static void registerPeerClass(long classPtr) {
        PromotionCppBridge.peerClass = classPtr;
    }

    /**
     * PromotionManager has already logged a ConfigurationException to Nelo; here it becomes a
     * failed Result carrying the exception message. Success returns a fixed message.
     */
    public static Result registerUIConfiguration(Context context, String customJson) {
        try {
            PromotionManager.sharedInstance().registerUIConfiguration(context, customJson);
        } catch (ConfigurationException e) {
            return new Result(false, e.getMessage());
        }
        return new Result(true, "[SUCCESS] Load LayoutConfiguration Success");
    }

    /**
     * Same Result mapping as registerUIConfiguration, for a configuration file in assets.
     */
    public static Result registerUIConfigurationFile(Context context, String fileName) {
        try {
            PromotionManager.sharedInstance().registerUIConfigurationFile(context, fileName);
        } catch (ConfigurationException e) {
            return new Result(false, e.getMessage());
        }
        return new Result(true, "[SUCCESS] Load LayoutConfiguration Success");
    }

    /**
     * Builds a proxy from the class name supplied by native code. If creating the proxy fails,
     * nothing is registered and the exception message is returned in a failed Result.
     */
    public static Result registerWebUIEventHandlerClass(Context context, String className) {
        try {
            WebUIEventHandlerProxy webUIEventHandlerProxy = WebUIEventHandlerProxy.createWebUIEventHandlerProxy(className);
            PromotionManager.sharedInstance().registerWebUIEventHandler(webUIEventHandlerProxy);
            return new Result(true, "WebUIEventHandler successfully registered");
        } catch (WebUIEventProxyCreationFailException e) {
            return new Result(false, e.getMessage());
        }
    }

    /**
     * Uri.parse does not validate its input, so a malformed string still becomes a Uri and is
     * passed on; a null string throws NullPointerException.
     */
    public static void sendTrackingDeeplink(Context context, String deeplinkString) {
        Uri deeplink = Uri.parse(deeplinkString);
        PromotionManager.sharedInstance().sendTrackingDeeplink(context, deeplink);
    }

    public static void sendTrackingToken(Context context, String trackingToken) {
        PromotionManager.sharedInstance().sendTrackingToken(context, trackingToken);
    }

    /**
     * Trigger messages, including success results and later screen events routed through
     * doCallback, and errors all reach native code under this id. finalize reports when the
     * callback has been collected.
     */
    public static void triggerChannel(Context context, String channelId, String triggerType, final int id) {
        final TriggerCallback callback = new TriggerCallback() {

            @Override
            protected void finalize() throws Throwable {
                super.finalize();

                callback_onTriggerFinalized(PromotionCppBridge.peerClass, id);
            }

            @Override
            public void onTriggerError(int code, String message) {
                callback_onTriggerError(PromotionCppBridge.peerClass, id, code, message);
            }

            @Override
            public void onTriggerMessage(int code, String message) {
                callback_onTriggerMessage(PromotionCppBridge.peerClass, id, code, message);
            }
        };

        PromotionManager.sharedInstance().triggerChannel(context, channelId, triggerType, callback);
    }
}
