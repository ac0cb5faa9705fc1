/*
 * Configures and drives an Xray core through LibXray's JSON invoke API for a VPN service. VLESS
 * links are parsed into validated entries, and probe asks the core to ping up to five of them,
 * then keeps the first one that succeeds. start builds a config around a TUN file descriptor, adds
 * a local authenticated HTTP inbound that healthy uses to check reachability through the proxy,
 * and runs the core; stop cancels that endpoint and stops the core. attach must run first so that
 * sockets the core dials are protected by the owning service, and the static owner and health
 * fields are shared across threads.
 */
package lol.rproject.rvpn;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayCore {
    /**
     * Serves as the ping target in probeEntries, the health check target, and the only destination
     * the health inbound may reach through the proxy.
     */
    private static final String CHECK_URL = "https://www.gstatic.com/generate_204";

    /**
     * Fields of a VLESS link that passed every check in parse.
     */
    static final class Entry {
        final String host, id, path; final int port;
        Entry(String host, int port, String id, String path) { this.host = host; this.port = port; this.id = id; this.path = path; }
    }

    static final class Probe {
        /**
         * Delay as reported by the core's pingBatch result for this entry.
         */
        final Entry entry; final int ms;
        Probe(Entry entry, int ms) { this.entry = entry; this.ms = ms; }
    }

    /**
     * Guarded by the class lock in attach, so the dialer controller is registered at most once
     * while the class is loaded.
     */
    private static boolean controllerInstalled;
    /**
     * Volatile because the dialer callback and cancelHealth read it without taking the class lock.
     */
    private static volatile RvpnService owner;
    /**
     * Published only after runXray succeeds and cleared first in stop, so healthy sees null while
     * the core is starting or stopping.
     */
    private static volatile HealthEndpoint health;

    static synchronized void attach(RvpnService service) {
        owner = service;
        if (!controllerInstalled) {
            // Outbound sockets of the core are protected so they bypass the tunnel.
            LibXray.registerDialerController(fd -> {
                // Copied to a local so a concurrent detach cannot null it between the check and
                // the call.
                RvpnService current = owner;
                // The range check keeps the int cast lossless, and with no attached service the
                // socket is reported as not protected.
                return current != null && fd >= 0 && fd <= Integer.MAX_VALUE
                        && current.protectOutbound((int) fd);
            });
            controllerInstalled = true;
        }
    }

    static synchronized void detach(RvpnService service) {
        // Clears only the matching service, so a late detach from an old service leaves a newer
        // owner attached.
        if (owner == service) owner = null;
    }

    static Entry parse(String raw) {
        try {
            URI uri = new URI(raw);
            String host = uri.getHost(), scheme = uri.getScheme();
            int port = uri.getPort();
            // getPort returns -1 when the link has no explicit port, so such links fail the port
            // check, and bracketed IPv6 hosts fail the host pattern.
            if (!"vless".equals(scheme) || host == null || !host.matches("[a-zA-Z0-9.-]{1,253}")
                    || port < 1 || port > 65535 || uri.getUserInfo() == null || uri.getRawQuery() == null) return null;
            String id = UUID.fromString(uri.getUserInfo()).toString();
            // UUID.fromString accepts short groups, so "1-2-3-4-5" parses to
            // "00000001-0002-0003-0004-000000000005"; this comparison rejects any id not already
            // in canonical form.
            if (!id.equalsIgnoreCase(uri.getUserInfo())) return null;
            Map<String, String> query = new LinkedHashMap<>();
            for (String part : uri.getRawQuery().split("&")) {
                String[] pair = part.split("=", 2);
                // Rejects a part with no '=' (including an empty part from "&&") and any repeated
                // key; only values are URL-decoded.
                if (pair.length != 2 || query.put(pair[0], URLDecoder.decode(pair[1], "UTF-8")) != null) return null;
            }
            String path = query.get("path");
            if (!"ws".equals(query.get("type")) || !"tls".equals(query.get("security")) || !"none".equals(query.get("encryption"))
                    || path == null || !path.matches("/v1/tunnel(?:/[a-z0-9-]{2,24})?")) return null;
            return new Entry(host, port, id, path);
        } catch (Exception error) {
            // Any failure, such as a URISyntaxException or a bad UUID, is reported as null.
            return null;
        }
    }

    static Probe probe(JSONObject data) throws Exception {
        List<Entry> entries = new ArrayList<>();
        Entry primary = parse(data.optString("vlessUrl"));
        if (primary != null) entries.add(primary);
        JSONArray alternates = data.optJSONArray("alternateVlessUrls");
        if (alternates != null) {
            // The cap of five counts the primary, and links that fail parse are skipped without
            // using a slot.
            for (int i = 0; i < alternates.length() && entries.size() < 5; i++) {
                Entry entry = parse(alternates.optString(i));
                if (entry != null) entries.add(entry);
            }
        }
        return probeEntries(entries);
    }

    static boolean healthy() throws Exception {
        HealthEndpoint current = health;
        // Short-circuits, so the HTTP check runs only when the core reports running; a failed
        // native call throws instead of returning false.
        return current != null && call("getXrayState", new JSONObject()).optBoolean("running") && current.check(CHECK_URL);
    }

    static void cancelHealth(RvpnService service) {
        HealthEndpoint current = health;
        // Only the current owner may cancel an in-flight check.
        if (owner == service && current != null) current.cancel();
    }

    private static Probe probeEntries(List<Entry> entries) throws Exception {
        if (entries.isEmpty()) return null;
        JSONArray configs = new JSONArray();
        for (Entry entry: entries) {
            // Each probe config holds just the proxy outbound, so pingBatch tests that one server.
            JSONObject config = new JSONObject().put("outbounds", new JSONArray().put(outbound(entry)));
            configs.put(new JSONObject().put("xrayJson", config.toString()).put("outboundTag", "proxy"));
        }
        JSONArray results = call("pingBatch", new JSONObject().put("configs", configs).put("timeout", 4).put("url", CHECK_URL)).getJSONArray("results");
        // A count mismatch would make it impossible to match results to entries by index.
        if (results.length() != entries.size()) return null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            // The first success in list order wins rather than the lowest delay, so the primary
            // link is preferred.
            if (result.optBoolean("success")) return new Probe(entries.get(i), result.getInt("delay"));
        }
        return null;
    }

    static void start(Context context, Entry entry, int tunFd, List<RoutingRule> rules, Set<String> proxyServices) throws Exception {
        HealthEndpoint endpoint = HealthEndpoint.create();
        JSONObject config = config(context, entry, tunFd, rules, proxyServices);
        addHealthInbound(config, endpoint);
        call("runXray", new JSONObject().put("xrayJson", config.toString()));
        // Set after runXray, so a throwing runXray leaves health unchanged.
        health = endpoint;
    }

    static void stop() {
        HealthEndpoint current = health;
        // Cleared before cancelling so concurrent healthy calls see null.
        health = null;
        if (current != null) current.cancel();
        // LinkageError is swallowed as well, so stop still returns if the native library cannot be
        // used.
        try { call("stopXray", new JSONObject()); } catch (Exception | LinkageError ignored) { }
    }

    // Local authenticated HTTP inbound that may only reach the check URL through the proxy.
    private static void addHealthInbound(JSONObject config, HealthEndpoint endpoint) throws Exception {
        config.getJSONArray("inbounds").put(new JSONObject()
                .put("tag", "health").put("protocol", "http").put("listen", "127.0.0.1")
                .put("port", endpoint.port)
                .put("settings", new JSONObject().put("accounts", new JSONArray().put(
                        new JSONObject().put("user", endpoint.username).put("pass", endpoint.password)))));
        URL url = new URL(CHECK_URL);
        String host = url.getHost();
        // https has default port 443, so the route matches port "443".
        int port = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
        JSONArray inboundTags = new JSONArray().put("health");
        JSONObject checkRoute = new JSONObject().put("type", "field").put("inboundTag", inboundTags)
                .put("port", Integer.toString(port)).put("outboundTag", "proxy");
        if (host.matches("[0-9.]+") || host.contains(":")) checkRoute.put("ip", new JSONArray().put(host));
        else checkRoute.put("domain", new JSONArray().put("full:" + host));
        JSONObject routing = config.getJSONObject("routing");
        // The second rule rejects anything else arriving on the health inbound.
        routing.getJSONArray("rules").put(checkRoute)
                .put(new JSONObject().put("type", "field").put("inboundTag", inboundTags).put("outboundTag", "reject"));
    }

    /**
     * Xray applies the first matching rule, so order matters: DNS from the TUN, non-regional
     * rules, service domains, and regional direct rules last.
     */
    static JSONObject config(Context context, Entry entry, int tunFd, List<RoutingRule> rules, Set<String> proxyServices) throws Exception {
        JSONArray routes = new JSONArray().put(new JSONObject().put("type", "field").put("port", "53")
                .put("inboundTag", new JSONArray().put("tun")).put("outboundTag", "dns-out"));
        for (RoutingRule rule: rules) if (!rule.regionalDirect()) routes.put(rule.route(context));
        // The proxy pass runs first, so a domain matched in both passes goes through the proxy.
        for (boolean vpn: new boolean[] {true, false}) {
            JSONArray domains = RouteServices.matchDomains(proxyServices, vpn);
            if (domains.length() > 0) routes.put(new JSONObject().put("type", "field")
                    .put("inboundTag", new JSONArray().put("tun"))
                    .put("domain", domains).put("outboundTag", vpn ? "proxy" : "direct"));
        }
        for (RoutingRule rule: rules) if (rule.regionalDirect()) routes.put(rule.route(context));
        // The proxy outbound is listed first, making it Xray's default for traffic no rule
        // matches.
        return new JSONObject()
                .put("env", new JSONObject().put("xray.tun.fd", Integer.toString(tunFd)))
                .put("log", new JSONObject().put("loglevel", "none"))
                .put("dns", new JSONObject().put("servers", new JSONArray().put("https://1.1.1.1/dns-query"))
                        .put("queryStrategy", "UseIPv4"))
                .put("inbounds", new JSONArray().put(new JSONObject().put("tag", "tun").put("protocol", "tun")
                        .put("settings", new JSONObject().put("name", "rvpn").put("mtu", 1280))
                        .put("sniffing", new JSONObject().put("enabled", true).put("routeOnly", true)
                                .put("destOverride", new JSONArray().put("http").put("tls").put("quic")))))
                .put("outbounds", new JSONArray()
                        .put(outbound(entry))
                        .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                        .put(new JSONObject().put("tag", "reject").put("protocol", "blackhole"))
                        .put(new JSONObject().put("tag", "dns-out").put("protocol", "dns")))
                .put("routing", new JSONObject().put("domainStrategy", "AsIs").put("rules", routes));
    }

    private static JSONObject outbound(Entry entry) throws Exception {
        // The tag must be "proxy" because the routing rules and pingBatch's outboundTag refer to
        // it; the TLS server name reuses the link host.
        return new JSONObject().put("tag", "proxy").put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", entry.host).put("port", entry.port)
                        .put("users", new JSONArray().put(new JSONObject().put("id", entry.id).put("encryption", "none"))))))
                .put("streamSettings", new JSONObject().put("network", "ws").put("security", "tls")
                        .put("tlsSettings", new JSONObject().put("serverName", entry.host))
                        .put("wsSettings", new JSONObject().put("path", entry.path)));
    }

    private static JSONObject call(String method, JSONObject payload) throws Exception {
        JSONObject request = new JSONObject().put("apiVersion", 3).put("method", method).put("payload", payload);
        JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
        if (!response.optBoolean("success")) {
            Log.w("RVPN", "Native call failed: " + method);
            throw new ActivationApi.Rejected("Не удалось запустить движок R VPN.", false);
        }
        // A response without data yields an empty object, so callers such as probeEntries then
        // fail on getJSONArray.
        return response.optJSONObject("data") == null ? new JSONObject() : response.getJSONObject("data");
    }
}
