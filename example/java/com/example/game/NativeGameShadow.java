/*
 * Replaces the bridge's native callback_* methods with Robolectric @Implementation bodies, so no
 * native library is needed. Every callback passes its name and arguments to record, which formats
 * one line, appends it to CALLS and prints it. Waiters such as BridgePart poll find with a name
 * prefix. The shadow takes effect only when the bridge package is instrumented and this class is
 * listed in @Config, as GameExample does.
 */
package com.example.game;

import com.linecorp.pion.promotion.cpp.PromotionCppBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game that calls PromotionCppBridge: a Robolectric shadow that answers
 * the bridge's callback_* natives without native code. Each call is recorded in CALLS as
 * "name(peer, id, ...)" and printed. Use it with
 * {@code @Config(instrumentedPackages = {"com.linecorp.pion.promotion.cpp"}, shadows = {NativeGameShadow.class})}.
 */
@Implements(PromotionCppBridge.class)
public class NativeGameShadow {

    /**
     * A synchronized list, because callbacks may arrive from SDK threads while the test thread
     * reads it. It is never cleared, so find sees calls from the whole run.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String name, Object... args) {
        // Builds the name followed by the arguments in parentheses. For example,
        // record("callback_onTriggerMessage", 1, 4, 0, "ok") gives "callback_onTriggerMessage(1,
        // 4, 0, ok)". Strings are not quoted, and a null argument prints as null.
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Puts no separator before the first argument and ", " before each later one.
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        CALLS.add(line.append(')').toString());
        GameExample.print("native " + line);
    }

    @Implementation
    protected static void callback_onDeeplinkError(long peerClass, int id, int code, String message) {
        record("callback_onDeeplinkError", peerClass, id, code, message);
    }

    @Implementation
    protected static void callback_onDeeplinkSuccess(long peerClass, int id, String deeplink) {
        record("callback_onDeeplinkSuccess", peerClass, id, deeplink);
    }

    @Implementation
    protected static void callback_onInitializeError(long peerClass, int id, int code, String message) {
        record("callback_onInitializeError", peerClass, id, code, message);
    }

    @Implementation
    protected static void callback_onInitializeSuccess(long peerClass, int id) {
        record("callback_onInitializeSuccess", peerClass, id);
    }

    @Implementation
    protected static void callback_onPromotionStatusError(long peerClass, int id, int code, String message) {
        record("callback_onPromotionStatusError", peerClass, id, code, message);
    }

    @Implementation
    protected static void callback_onPromotionStatusFinalized(long peerClass, int id) {
        record("callback_onPromotionStatusFinalized", peerClass, id);
    }

    @Implementation
    protected static void callback_onPromotionStatusSuccess(long peerClass, int id, String status) {
        record("callback_onPromotionStatusSuccess", peerClass, id, status);
    }

    @Implementation
    protected static void callback_onTriggerError(long peerClass, int id, int code, String message) {
        record("callback_onTriggerError", peerClass, id, code, message);
    }

    @Implementation
    protected static void callback_onTriggerFinalized(long peerClass, int id) {
        record("callback_onTriggerFinalized", peerClass, id);
    }

    @Implementation
    protected static void callback_onTriggerMessage(long peerClass, int id, int code, String message) {
        record("callback_onTriggerMessage", peerClass, id, code, message);
    }

    /** The first recorded call whose text starts with the given prefix, or null. */
    public static String find(String prefix) {
        // Iterating a synchronizedList needs its own lock held; without it, a concurrent record
        // could throw ConcurrentModificationException.
        synchronized (CALLS) {
            for (String call : CALLS) {
                // A prefix such as "callback_onTrigger" matches the Error, Finalized and Message
                // forms alike. The oldest match is returned, so an earlier call with the same
                // prefix hides later ones.
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
        }
        return null;
    }
}
