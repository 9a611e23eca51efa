/*
 * Stand-in: the push lookup server and push server, speaking the push protocol over TCP on loopback.
 */
package stubs.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in: the push lookup server and push server (see {@link PushStandIn}), speaking the push
 * protocol over TCP on 127.0.0.1. A packet is a 4-byte big-endian length, a key byte (0 the
 * protocol's built-in AES key, 1 the connection's session key), a 16-byte IV and the
 * AES/CBC/PKCS5Padding encryption of the packet's JSON ({"command", "transid", ...}).
 * <ul>
 * <li>lookup server: 3400 is answered by 3401 [0, push server name, port];</li>
 * <li>push server: 3585 (connect) by 36353 [connection id, ping interval s]; 3595 (the client's
 * RSA key) by 35357 with a new session key RSA-encrypted for it; 3566 (use the new key) by 36359
 * under the session key; 3587 (subscribe) and 3588 (unsubscribe) by 36355 / 36356 [result]
 * (61 for another connection's id); 2129 (health check) by 36357; 36357 from the client is a push
 * acknowledgment, recorded.</li>
 * </ul>
 * Its state comes from what clients send: the subscriptions (target id to service id and the
 * connection that made them), the acknowledgments and counts.
 */
final class PushServers {

    static final String PUSH_HOST = "nni-push.example";
    /** The lookup port the client connects to (com.nhn.nni.NNIConstant.LOOKUP_SERVER_PORT). */
    static final int LOOKUP_PORT = com.nhn.nni.NNIConstant.LOOKUP_SERVER_PORT;
    static final int PING_INTERVAL_SEC = 600;
    static final byte[] DEFAULT_KEY = "NNI-packet-key-0".getBytes(StandardCharsets.US_ASCII);
    static final int MAX_PACKET = 1 << 20;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<String> acks = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private int pushPort;

    private static final class Subscription {
        final String targetId;
        final String serviceId;
        final Connection connection;

        Subscription(String targetId, String serviceId, Connection connection) {
            this.targetId = targetId;
            this.serviceId = serviceId;
            this.connection = connection;
        }
    }

    private final class Connection {
        final Socket socket;
        final boolean lookup;
        volatile String connectionId;
        volatile byte[] sessionKey;
        volatile boolean sendWithSession;

        Connection(Socket socket, boolean lookup) {
            this.socket = socket;
            this.lookup = lookup;
        }

        synchronized void send(JSONObject packet) throws IOException {
            byte[] key = sendWithSession && sessionKey != null ? sessionKey : null;
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] data = crypt(Cipher.ENCRYPT_MODE, key == null ? DEFAULT_KEY : key, iv,
                    packet.toString().getBytes(StandardCharsets.UTF_8));
            ByteBuffer frame = ByteBuffer.allocate(4 + 1 + 16 + data.length);
            frame.putInt(1 + 16 + data.length).put((byte) (key == null ? 0 : 1)).put(iv).put(data);
            OutputStream out = socket.getOutputStream();
            out.write(frame.array());
            out.flush();
        }

        JSONObject read(DataInputStream in) throws IOException, JSONException {
            int length = in.readInt();
            if (length < 17 || length > MAX_PACKET) {
                throw new IOException("bad packet length " + length);
            }
            int keyByte = in.readUnsignedByte();
            byte[] iv = new byte[16];
            in.readFully(iv);
            byte[] data = new byte[length - 17];
            in.readFully(data);
            byte[] key = keyByte == 1 ? sessionKey : DEFAULT_KEY;
            if (key == null) {
                throw new IOException("session-key packet before a key exchange");
            }
            return new JSONObject(new String(crypt(Cipher.DECRYPT_MODE, key, iv, data), StandardCharsets.UTF_8));
        }
    }

    void start() {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            ServerSocket push = new ServerSocket();
            push.setReuseAddress(true);
            push.bind(new InetSocketAddress(loopback, 0));
            pushPort = push.getLocalPort();
            ServerSocket lookup = new ServerSocket();
            lookup.setReuseAddress(true);
            lookup.bind(new InetSocketAddress(loopback, LOOKUP_PORT));
            accept(lookup, true);
            accept(push, false);
            System.out.println("[stand-in] push lookup on 127.0.0.1:" + LOOKUP_PORT + ", push server on 127.0.0.1:"
                    + pushPort);
        } catch (IOException e) {
            throw new IllegalStateException("push stand-ins could not bind", e);
        }
    }

    private void accept(ServerSocket server, boolean lookup) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Connection connection = new Connection(socket, lookup);
                    connections.add(connection);
                    Thread reader = new Thread(() -> serve(connection), "push-stand-in-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, lookup ? "push-stand-in-lookup" : "push-stand-in-push");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Connection connection) {
        try (Socket socket = connection.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                JSONObject packet = connection.read(in);
                answer(connection, packet);
            }
        } catch (EOFException e) {
            // the client closed
        } catch (Exception e) {
            if (!connection.socket.isClosed()) {
                System.out.println("[stand-in] push connection ended: " + e);
            }
        } finally {
            connections.remove(connection);
        }
    }

    private void count(String what) {
        counts.computeIfAbsent(what, k -> new AtomicInteger()).incrementAndGet();
    }

    private static JSONObject packet(int command, int transId) throws JSONException {
        return new JSONObject().put("command", command).put("transid", transId);
    }

    private void answer(Connection connection, JSONObject request) throws Exception {
        int command = request.getInt("command");
        int transId = request.optInt("transid", 0);
        JSONArray parameter = request.optJSONArray("parameter");
        if (connection.lookup) {
            if (command == 3400) {
                count("lookups");
                connection.send(packet(3401, transId)
                        .put("parameter", new JSONArray().put(0).put(PUSH_HOST).put(pushPort)));
            }
            return;
        }
        switch (command) {
            case 3585: // connect
                count("connections");
                connection.connectionId = "conn-" + ids.incrementAndGet();
                connection.send(packet(36353, transId)
                        .put("parameter", new JSONArray().put(connection.connectionId).put(PING_INTERVAL_SEC)));
                break;
            case 3595: { // the client's RSA public key: a new session key for it
                count("keyExchanges");
                int radix = request.getInt("radix");
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                        new BigInteger(request.getString("mod"), radix), new BigInteger(request.getString("exp"), radix)));
                byte[] sessionKey = new byte[16];
                random.nextBytes(sessionKey);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                String encrypted = new BigInteger(1, rsa.doFinal(sessionKey)).toString(radix);
                connection.sessionKey = sessionKey;
                connection.sendWithSession = false;
                connection.send(packet(35357, transId).put("key", encrypted).put("radix", radix));
                break;
            }
            case 3566: // use the new key: from now on this server sends under it
                if (connection.sessionKey != null) {
                    connection.sendWithSession = true;
                    connection.send(packet(36359, transId).put("parameter", new JSONArray().put(0)));
                }
                break;
            case 3587: // subscribe [1, 2, 200, connection id, [[target, service, 0], ...], time, device]
            case 3588: { // unsubscribe [1, 2, 200, connection id, [[target, service, 0], ...]]
                boolean subscribe = command == 3587;
                count(subscribe ? "subscribes" : "unsubscribes");
                int result = 0;
                if (parameter == null || !parameter.optString(3).equals(connection.connectionId)) {
                    result = 61;
                } else {
                    JSONArray services = parameter.getJSONArray(4);
                    for (int i = 0; i < services.length(); i++) {
                        JSONArray entry = services.getJSONArray(i);
                        String targetId = entry.getString(0);
                        String serviceId = entry.getString(1);
                        if (subscribe) {
                            subscriptions.put(targetId, new Subscription(targetId, serviceId, connection));
                        } else {
                            Subscription kept = subscriptions.get(targetId);
                            if (kept != null && kept.serviceId.equals(serviceId)) {
                                subscriptions.remove(targetId);
                            }
                        }
                    }
                }
                connection.send(packet(subscribe ? 36355 : 36356, transId).put("parameter", new JSONArray().put(result)));
                break;
            }
            case 2129: // client health check
                count("healthChecks");
                connection.send(packet(36357, transId).put("parameter", new JSONArray().put(0)));
                break;
            case 36357: // push acknowledgment [1, event id, service id, category, target id]
                if (parameter != null) {
                    acks.add(parameter.optString(1) + " " + parameter.optString(2) + " " + parameter.optString(4));
                }
                break;
            default:
                break;
        }
    }

    private String push(String targetId, String message, String eventId) throws Exception {
        Subscription subscription = targetId == null ? null : subscriptions.get(targetId);
        if (subscription == null || !connections.contains(subscription.connection)) {
            return null;
        }
        String id = eventId != null ? eventId : "event-" + ids.incrementAndGet();
        JSONArray item = new JSONArray().put(1).put(id).put(subscription.serviceId).put(0).put("push-stand-in")
                .put(message);
        subscription.connection.send(packet(3589, ids.incrementAndGet()).put("parameter", new JSONArray().put(item)));
        return id;
    }

    /** The handle behind {@link PushStandIn}: JDK types in and out. */
    Object control(String command, Object[] args) {
        try {
            switch (command) {
                case "push":
                    return push((String) args[0], (String) args[1], (String) args[2]);
                case "keyReset": {
                    int sent = 0;
                    for (Connection connection : connections) {
                        if (!connection.lookup && connection.sendWithSession) {
                            connection.send(packet(36359, ids.incrementAndGet()).put("parameter", new JSONArray().put(0)));
                            sent++;
                        }
                    }
                    return sent;
                }
                case "acks":
                    return new ArrayList<>(acks);
                case "subscriptions": {
                    Map<String, String> now = new LinkedHashMap<>();
                    for (Subscription subscription : subscriptions.values()) {
                        now.put(subscription.targetId, subscription.serviceId);
                    }
                    return Collections.unmodifiableMap(now);
                }
                case "count": {
                    AtomicInteger count = counts.get(args[0]);
                    return count == null ? 0 : count.get();
                }
                default:
                    throw new IllegalArgumentException(command);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
