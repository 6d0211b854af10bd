// Stand-in for the two web servers, api-host.example (car catalogue, settings, firmware files) and
// vendor.example (reconfiguration counts, push-token registration): one small JDK HttpServer on
// port 80 of the loopback address that stubs/hosts maps both names to, and the same over TLS on
// port 443, with a key for both names that keytool makes once in target/. It serves the catalogue in
// stubs/data/catalogue.json and keeps its state (counts, tokens) while it runs; the start also keeps
// that state between runs (save, restore).
package ru.jalveza.rschip.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    private static Servers running;

    /** What the servers serve; a test may publish a new program in its settings. */
    public final JsonObject catalogue;
    public final Map<String, Integer> reconfCounts = new HashMap<>();
    /** Tokens issued by /api/connect/, each with the last form PUT to /api/android-device-token/. */
    public final Map<String, Map<String, String>> tokens = new LinkedHashMap<>();
    /** The paths asked for over plain HTTP, in order. */
    public final List<String> cleartext = new ArrayList<>();
    private final HttpServer server;
    private final HttpsServer tls;
    private static final String KEY_PASSWORD = "stand-in";

    /** Starts the servers once per JVM; later calls hand back the running ones. */
    public static synchronized Servers start() throws IOException {
        if (running == null) running = new Servers();
        return running;
    }

    private Servers() throws IOException {
        catalogue = new JsonParser().parse(new InputStreamReader(resource("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : catalogue.getAsJsonObject("reconf_count").entrySet())
            reconfCounts.put(e.getKey(), e.getValue().getAsInt());
        InetAddress host = InetAddress.getByName("api-host.example");
        server = HttpServer.create(new InetSocketAddress(host, 80), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File("target/stand-in-tls.p12"))));
        tls.createContext("/", this::handle);
        tls.start();
    }

    /** The servers' TLS key for both names, made once; the phone's trust store is the same file. */
    private static SSLContext tlsContext(File store) throws IOException {
        try {
            if (!store.exists()) {
                store.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "servers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=api-host.example", "-ext", "SAN=dns:api-host.example,dns:vendor.example",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", KEY_PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
            managers.init(keys, KEY_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Keeps the counts and the issued tokens in a file, as the real servers keep them between runs. */
    public synchronized void save(File file) throws IOException {
        JsonObject state = new JsonObject();
        state.add("reconf_count", new Gson().toJsonTree(reconfCounts));
        state.add("tokens", new Gson().toJsonTree(tokens));
        Files.writeString(file.toPath(), new Gson().toJson(state));
    }

    public synchronized void restore(File file) throws IOException {
        if (!file.exists()) return;
        JsonObject state = new JsonParser().parse(Files.readString(file.toPath())).getAsJsonObject();
        reconfCounts.putAll(new Gson().fromJson(state.get("reconf_count"), new TypeToken<Map<String, Integer>>() {}.getType()));
        tokens.putAll(new Gson().fromJson(state.get("tokens"), new TypeToken<Map<String, Map<String, String>>>() {}.getType()));
    }

    private static InputStream resource(String name) {
        return Servers.class.getClassLoader().getResourceAsStream(name);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // Taken from the request text: a URI would read "//api/..." as a host name.
        String[] target = ex.getRequestURI().toString().split("\\?", 2);
        String path = target[0].replaceAll("/+", "/");
        Map<String, String> query = form(target.length > 1 ? target[1] : null);
        String method = ex.getRequestMethod();
        if (!(ex instanceof HttpsExchange)) cleartext.add(path);
        Matcher m;
        if (method.equals("GET") && path.equals("/api/marks/")) {
            reply(ex, 200, data(list("marks", query, null, null)));
        } else if (method.equals("GET") && path.equals("/api/models/")) {
            reply(ex, 200, data(list("models", query, "mark", query.get("mark"))));
        } else if (method.equals("GET") && path.equals("/api/modifications/")) {
            reply(ex, 200, data(list("modifications", query, "model", query.get("model"))));
        } else if (method.equals("GET") && path.equals("/api/settings/")) {
            JsonArray found = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("settings")) {
                JsonObject s = e.getAsJsonObject();
                if (sameId(s.get("modification").getAsString(), query.get("modification"))) {
                    found.add(without(s, "modification", null));
                }
            }
            reply(ex, 200, data(found));
        } else if (method.equals("GET") && path.startsWith("/firmware/") && resource(path.substring(1)) != null) {
            reply(ex, 200, new String(resource(path.substring(1)).readAllBytes(), StandardCharsets.UTF_8));
        } else if (method.equals("GET") && (m = Pattern.compile("/api/reconf-count/([^/]+)/").matcher(path)).matches()
                && reconfCounts.containsKey(m.group(1))) {
            reply(ex, 200, "{\"reconf_count\":" + reconfCounts.get(m.group(1)) + "}");
        } else if (method.equals("PUT") && path.equals("/api/registration-configuration/")) {
            JsonObject body = new JsonParser().parse(body(ex)).getAsJsonObject();
            String serial = body.has("serial_number") ? body.get("serial_number").getAsString() : "";
            if (reconfCounts.containsKey(serial)) {
                reconfCounts.put(serial, reconfCounts.get(serial) - 1);
                reply(ex, 200, "{\"reconf_count\":" + reconfCounts.get(serial) + "}");
            } else {
                reply(ex, 404, "{}");
            }
        } else if (method.equals("POST") && path.equals("/api/connect/")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new HashMap<>());
            reply(ex, 200, "{\"token\":\"" + token + "\"}");
        } else if (method.equals("PUT") && path.equals("/api/android-device-token/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : "";
            if (tokens.containsKey(token)) {
                tokens.put(token, form(body(ex)));
                reply(ex, 200, "{}");
            } else {
                reply(ex, 401, "{}");
            }
        } else {
            reply(ex, 404, "");
        }
    }

    /** The entries of one catalogue level for the asked type, and, below marks, for the asked parent. */
    private JsonArray list(String level, Map<String, String> query, String parentKey, String parent) {
        JsonArray found = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray(level)) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("type").getAsString().equals(query.get("type"))) continue;
            if (parentKey != null && !sameId(o.get(parentKey).getAsString(), parent)) continue;
            found.add(without(o, "type", parentKey));
        }
        return found;
    }

    private static JsonObject without(JsonObject o, String key1, String key2) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().equals(key1) && !e.getKey().equals(key2)) copy.add(e.getKey(), e.getValue());
        return copy;
    }

    /** Ids compare as numbers: the app pads modification ids with zeros to 15 digits. */
    private static boolean sameId(String a, String b) {
        return b != null && a.replaceFirst("^0+", "").equals(b.replaceFirst("^0+", ""));
    }

    private static String data(JsonArray array) {
        JsonObject o = new JsonObject();
        o.add("data", array);
        return new Gson().toJson(o);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
