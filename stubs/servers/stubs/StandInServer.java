/*
 * Stand-in: the HTTPS front (127.0.0.1:443) of the promotion backend, tracking server and log
 * collectors, handing each request to the stand-in of its host.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: the HTTPS front of every server the SDK reaches by host name (promotion backend,
 * tracking server, log collectors). stubs/hosts points those names at 127.0.0.1; this server
 * listens on 127.0.0.1:443 with the stand-ins' certificate (made by the build) and hands each
 * request to the stand-in registered for its Host header.
 * <p>
 * Robolectric loads this class once per sandbox, so the routes live in one map kept in the
 * system properties: the server is bound once, and the newest sandbox's stand-ins answer.
 */
public final class StandInServer {

    private static final String ROUTES = "stubs.routes";

    private StandInServer() {
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, HttpHandler> routes() throws Exception {
        Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties().get(ROUTES);
        if (routes != null) {
            return routes;
        }
        final Map<String, HttpHandler> table = new ConcurrentHashMap<>();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            HttpHandler handler = table.get(host);
            try {
                if (handler == null) {
                    reply(exchange, 404, "{\"error\":\"no stand-in for " + host + "\"}");
                } else {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                reply(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(ROUTES, table);
        return table;
    }

    /** Serves the given host names with the handler, binding the server on first use. */
    public static void route(HttpHandler handler, String... hosts) throws Exception {
        Map<String, HttpHandler> table = routes();
        for (String host : hosts) {
            table.put(host, handler);
        }
    }

    public static Path dataFile(String name) {
        return Paths.get(System.getProperty("stubs.dir", "stubs"), "data", name);
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name)), StandardCharsets.UTF_8);
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parameters of a query string or form body ("a=1&b=2"). */
    public static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
