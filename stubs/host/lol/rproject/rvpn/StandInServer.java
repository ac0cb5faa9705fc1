// Stand-in, on loopback, for two servers that can't be had here: the activation server (the VPN
// subscription's sign-in and billing service, ActivationApi's origins) under /v1/, and the
// download site (AndroidUpdate's site) under /downloads/. One HTTPS server with a self-signed
// certificate for localhost and 127.0.0.1. As a billing stand-in it answers unpaid: it accepts no
// code. Its nodes come from stand-in-nodes.json beside this file; an entry port of 0 is a port
// that this stand-in listens on, so that entries point at this machine.
package lol.rproject.rvpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    static final String PASSWORD = "stand-in";
    private static final Path NODES = Path.of("stubs/host/lol/rproject/rvpn/stand-in-nodes.json");
    /** Issued tokens and their accounts. */
    final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ServerSocket entry;
    private final JSONArray nodes;
    private final Path builds;

    public StandInServer(Path keyStore, Path builds) throws Exception {
        this.builds = builds;
        entry = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                // Each connection is accepted and closed at once, which answers a plain TCP
                // connect such as LibXray's pingBatch stub makes, but none of the TLS or WebSocket
                // exchange that the vless links built by url ask for.
                try (Socket accepted = entry.accept()) { } catch (IOException closed) { return; }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        nodes = new JSONArray(Files.readString(NODES));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
        server.createContext("/v1/", this::api);
        server.createContext("/downloads/", this::downloads);
        server.start();
    }

    /** Makes a self-signed certificate for localhost and 127.0.0.1 with the JDK's keytool. */
    static void certificate(Path keyStore) throws Exception {
        Files.deleteIfExists(keyStore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }

    static SSLContext tls(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var input = Files.newInputStream(keyStore)) { store.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The billing stand-in answers unpaid: no code is accepted. */
    protected boolean accepts(String code) {
        return false;
    }

    private void api(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject account = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : tokens.get(authorization.substring(7));
            if ("/v1/redeem".equals(path) && body != null) {
                body.getString("deviceId");
                if (accepts(body.getString("code"))) reply = redeem();
                else { status = 403; reply = error("Код не найден или уже использован."); }
            } else if (account == null) {
                status = 401; reply = error("Токен не выдан этим сервером.");
            } else if ("/v1/profile".equals(path)) {
                reply = profile(account);
            } else if ("/v1/connect".equals(path) && body != null) {
                reply = connect(account, body.getString("node"));
                if (reply == null) { status = 404; reply = error("Узел недоступен."); }
            } else if ("/v1/reachability".equals(path) && body != null) {
                body.getString("node"); body.getInt("port"); body.getBoolean("reachable");
                reply = new JSONObject();
            } else {
                status = 404; reply = error("Нет такого запроса.");
            }
        } catch (Exception malformed) {
            status = 400; reply = error("Неверный запрос.");
        }
        send(exchange, status, "application/json", reply.toString());
    }

    private JSONObject redeem() throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte value : random) token.append(String.format("%02x", value));
        JSONObject account = new JSONObject()
                .put("userId", "R" + (100000 + new SecureRandom().nextInt(900000)))
                .put("uuid", UUID.randomUUID().toString())
                .put("expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        tokens.put(token.toString(), account);
        return profile(account).put("accessToken", token.toString());
    }

    private JSONObject profile(JSONObject account) throws Exception {
        JSONArray list = new JSONArray();
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.getJSONObject(index);
            list.put(new JSONObject().put("id", node.getString("id")).put("country", node.getString("country"))
                    .put("city", node.getString("city")).put("online", node.getBoolean("online"))
                    .put("loadPercent", node.getInt("loadPercent")).put("probeUrl", node.getString("probeUrl")));
        }
        return new JSONObject().put("userId", account.getString("userId")).put("status", "active")
                .put("expiresAt", account.getString("expiresAt")).put("usedBytes", 0).put("nodes", list);
    }

    /** "auto" gets the online node with the lowest load; an unknown or offline node gets null. */
    private JSONObject connect(JSONObject account, String requested) throws Exception {
        JSONObject chosen = null;
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.getJSONObject(index);
            if (!node.getBoolean("online")) continue;
            if ("auto".equals(requested) ? chosen == null || node.getInt("loadPercent") < chosen.getInt("loadPercent")
                    : requested.equals(node.getString("id"))) chosen = node;
        }
        if (chosen == null) return null;
        JSONArray entries = chosen.getJSONArray("entries"), alternates = new JSONArray();
        for (int index = 1; index < entries.length(); index++) alternates.put(url(account, chosen, entries.getJSONObject(index)));
        return new JSONObject().put("node", chosen.getString("id"))
                .put("vlessUrl", url(account, chosen, entries.getJSONObject(0))).put("alternateVlessUrls", alternates);
    }

    private String url(JSONObject account, JSONObject node, JSONObject entry) throws Exception {
        int port = entry.getInt("port") == 0 ? this.entry.getLocalPort() : entry.getInt("port");
        return "vless://" + account.getString("uuid") + "@" + entry.getString("host") + ":" + port
                + "?type=ws&security=tls&encryption=none&path=%2Fv1%2Ftunnel%2F" + node.getString("id");
    }

    /** Links each R-VPN-Android-X.Y.Z.apk in the builds folder, in name order as a directory listing does. */
    private void downloads(HttpExchange exchange) throws IOException {
        List<String> versions = new ArrayList<>();
        if (Files.isDirectory(builds)) try (Stream<Path> files = Files.list(builds)) {
            files.map(file -> file.getFileName().toString())
                    .filter(name -> name.matches("R-VPN-Android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
                    .sorted().forEach(name -> versions.add(name.substring(14, name.length() - 4)));
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><title>R VPN</title><ul>");
        for (String version : versions)
            page.append("<li><a href=\"./build/R-VPN-Android-").append(version).append(".apk\">").append(version).append("</a>");
        send(exchange, 200, "text/html; charset=utf-8", page.append("</ul>").toString());
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("message", message));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
