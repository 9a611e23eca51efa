/*
 * Stand-in: the handle of the push lookup and push server stand-ins (PushServers).
 */
package stubs.push;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Stand-in: the push lookup server and push server that the push client (com.nhn.nni) talks to,
 * on loopback. stubs/hosts points their names (nni-lookup.example, nni-push.example) at 127.0.0.1;
 * the lookup server listens on the client's lookup port, the push server on a free port that the
 * lookup answer names. {@link PushServers} speaks the protocol; this is the handle the example and
 * the tests use to start them, have a message pushed, send a key reset and read what clients sent.
 * <p>
 * Robolectric loads this class once per sandbox, so the running servers are kept in the system
 * properties behind a handle of JDK types only: bound once per JVM, shared by every sandbox.
 */
public final class PushStandIn {

    private static final String KEY = "stubs.push";

    private PushStandIn() {
    }

    @SuppressWarnings("unchecked")
    private static BiFunction<String, Object[], Object> servers() {
        synchronized (System.getProperties()) {
            Object handle = System.getProperties().get(KEY);
            if (handle == null) {
                PushServers servers = new PushServers();
                servers.start();
                handle = (BiFunction<String, Object[], Object>) servers::control;
                System.getProperties().put(KEY, handle);
            }
            return (BiFunction<String, Object[], Object>) handle;
        }
    }

    /** Starts both servers (once per JVM). */
    public static void start() {
        servers();
    }

    /**
     * Pushes a message (3589) to the client subscribed under the target id, with a new event id;
     * answers the event id, or null when that target is not subscribed on a live connection.
     */
    public static String push(String targetId, String message) {
        return push(targetId, message, null);
    }

    /** Same as {@link #push(String, String)} with the given event id (a repeat when already sent). */
    public static String push(String targetId, String message, String eventId) {
        return (String) servers().apply("push", new Object[] {targetId, message, eventId});
    }

    /** Sends a key reset (36359) on every keyed push connection; answers how many. */
    public static int keyReset() {
        return (Integer) servers().apply("keyReset", new Object[0]);
    }

    /** Each push acknowledgment (36357) received: "eventId serviceId targetId", in order. */
    @SuppressWarnings("unchecked")
    public static List<String> acks() {
        return (List<String>) servers().apply("acks", new Object[0]);
    }

    /** The subscriptions now: target id to service id. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> subscriptions() {
        return (Map<String, String>) servers().apply("subscriptions", new Object[0]);
    }

    /**
     * A count since start: "lookups", "connections" (push server), "subscribes", "unsubscribes",
     * "healthChecks", "keyExchanges".
     */
    public static int count(String what) {
        return (Integer) servers().apply("count", new Object[] {what});
    }
}
