/*
 * Represents one validated routing rule: a type, a normalized value and an action of DIRECT, VPN
 * or REJECT. parse is the only way to build one and returns null for any input it rejects, so
 * every instance holds a checked value. read loads rules from a JSON array, capped at LIMIT, and
 * snapshot writes them back with the same field names, so the two round-trip. route turns a rule
 * into a JSON routing entry whose outbound tag follows the action, reading gzip-compressed geodata
 * assets for GEOSITE and GEOIP RU rules. key identifies rules for de-duplication, and
 * regionalDirect flags rules that send regional traffic directly.
 */
package lol.rproject.rvpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingRule {
        /**
         * Upper bound on rules kept by read and by migration in Preferences.rules.
         */
        static final int LIMIT = 256;
        final String type;
        final String value;
        final String action;

        private RoutingRule(String type, String value, String action) {
                this.type = type;
                this.value = value;
                this.action = action;
        }

        static RoutingRule parse(String type, String source, String action) {
                // The 512-character cap is checked before trimming, and the action match is
                // case-sensitive.
                if (type == null || source == null || action == null || source.length() > 512
                                || !action.matches("DIRECT|VPN|REJECT")) return null;
                source = source.trim();
                try {
                        switch (type) {
                                case "DOMAIN-SUFFIX":
                                case "DOMAIN": {
                                        // Input with a scheme goes through Preferences.domain;
                                        // bare input drops one leading and one trailing dot before
                                        // IDN conversion, so ".Example.COM." becomes
                                        // "example.com".
                                        source = source.contains("://")
                                                        ? Preferences.domain(source)
                                                        : IDN.toASCII(source.replaceFirst("^\\.", "").replaceFirst("\\.$", ""),
                                                                        IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
                                        // Each label has 1 to 63 characters and no hyphen at
                                        // either end; DOMAIN-SUFFIX allows a single label such as
                                        // "ru", while DOMAIN needs a dot.
                                        if (source == null || source.length() > 253
                                                        || !source.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*")
                                                        || ("DOMAIN".equals(type) && !source.contains("."))) return null;
                                        break;
                                }
                                case "IP-CIDR":
                                        if (!cidr(source)) return null;
                                        break;
                                // Each remaining type takes only a fixed set of values, stored in
                                // one case.
                                case "GEOSITE":
                                        source = source.toLowerCase(Locale.ROOT);
                                        if (!source.equals("category-ru")) return null;
                                        break;
                                case "GEOIP":
                                        source = source.toUpperCase(Locale.ROOT);
                                        if (!source.matches("LAN|RU")) return null;
                                        break;
                                case "NETWORK":
                                        source = source.toLowerCase(Locale.ROOT);
                                        if (!source.matches("tcp|udp")) return null;
                                        break;
                                case "PROTOCOL":
                                        source = source.toLowerCase(Locale.ROOT);
                                        if (!source.matches("http|tls|quic|bittorrent")) return null;
                                        break;
                                default:
                                        return null;
                        }
                        return new RoutingRule(type, source, action);
                } catch (IllegalArgumentException ignored) {
                        return null;
                }
        }

        private static boolean cidr(String value) {
                var parts = value.split("/", -1);
                if (parts.length != 2 || !parts[1].matches("[0-9]{1,3}")) return false;
                int prefix = Integer.parseInt(parts[1]);
                if (parts[0].contains(":")) {
                        try {
                                // The character filter means getByName only sees an address
                                // literal; an IPv4-mapped form comes back as Inet4Address and is
                                // rejected.
                                return prefix <= 128 && parts[0].matches("[a-fA-F0-9:.]{2,45}")
                                                && InetAddress.getByName(parts[0]) instanceof Inet6Address;
                        } catch (Exception ignored) {
                                return false;
                        }
                }
                if (prefix > 32 || !parts[0].matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}")) return false;
                for (var octet : parts[0].split("\\."))
                        if (Integer.parseInt(octet) > 255) return false;
                return true;
        }

        /**
         * Reads the whole asset into a string, decompressing names ending in ".gz"; the bytes are
         * decoded as UTF-8.
         */
        static String readAsset(Context context, String name) throws Exception {
                try (var raw = context.getAssets().open(name)) {
                        InputStream source = name.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
                        try (var input = source; var output = new ByteArrayOutputStream()) {
                                var buffer = new byte[8192];
                                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                                return new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                }
        }

        /**
         * Malformed JSON throws, but entries that are not objects or fail parse are skipped;
         * missing fields read as "", which parse rejects. Reading stops after LIMIT valid rules.
         */
        static List<RoutingRule> read(String value) throws Exception {
                var result = new ArrayList<RoutingRule>();
                var array = new JSONArray(value);
                for (int i = 0; i < array.length() && result.size() < LIMIT; i++) {
                        var object = array.optJSONObject(i);
                        if (object == null) continue;
                        var rule = parse(object.optString("type"), object.optString("value"), object.optString("action"));
                        if (rule != null) result.add(rule);
                }
                return result;
        }

        /**
         * Fields are written as stored; read re-validates them when loading.
         */
        static JSONArray snapshot(List<RoutingRule> values) throws Exception {
                var result = new JSONArray();
                for (var value : values)
                        result.put(new JSONObject()
                                        .put("type", value.type)
                                        .put("value", value.value)
                                        .put("action", value.action));
                return result;
        }

        /**
         * The action is part of the key, so one target with two actions gives two distinct keys.
         */
        String key() {
                return type + "," + value + "," + action;
        }

        /**
         * GEOSITE accepts only category-ru, so any DIRECT GEOSITE rule counts.
         */
        boolean regionalDirect() {
                return action.equals("DIRECT") && (type.equals("GEOSITE")
                                || type.equals("GEOIP") && value.equals("RU")
                                || type.equals("DOMAIN-SUFFIX") && value.matches("ru|su|xn--p1ai"));
        }

        JSONObject route(Context context) throws Exception {
                // DIRECT maps to "direct", REJECT to "reject" and VPN to "proxy"; every entry
                // applies to the "tun" inbound.
                var route = new JSONObject()
                                .put("type", "field")
                                .put("inboundTag", new JSONArray().put("tun"))
                                .put("outboundTag", action.equals("DIRECT") ? "direct"
                                                : action.equals("REJECT") ? "reject" : "proxy");
                switch (type) {
                        case "DOMAIN-SUFFIX":
                                // "domain:" marks a suffix match and "full:" an exact match, the
                                // same prefixes used in the GEOSITE branch.
                                return route.put("domain", new JSONArray().put("domain:" + value));
                        case "DOMAIN":
                                return route.put("domain", new JSONArray().put("full:" + value));
                        case "IP-CIDR":
                                return route.put("ip", new JSONArray().put(value));
                        case "NETWORK":
                                return route.put("network", value);
                        case "PROTOCOL":
                                return route.put("protocol", new JSONArray().put(value));
                        case "GEOSITE": {
                                // The asset is read and decompressed on every call; its "domain"
                                // entries become exact matches and "domain_suffix" entries suffix
                                // matches.
                                var source = geo(context, "geosite-category-ru.json.gz");
                                var result = new JSONArray();
                                for (var field : new String[] { "domain", "domain_suffix" }) {
                                        var array = source.getJSONArray(field);
                                        var prefix = field.equals("domain") ? "full:" : "domain:";
                                        for (int i = 0; i < array.length(); i++) result.put(prefix + array.getString(i));
                                }
                                return route.put("domain", result);
                        }
                        case "GEOIP":
                                // LAN covers the private IPv4 blocks, loopback, link-local, IPv6
                                // unique-local, IPv6 link-local and IPv6 loopback.
                                if (value.equals("LAN"))
                                        return route.put("ip", new JSONArray()
                                                        .put("10.0.0.0/8")
                                                        .put("172.16.0.0/12")
                                                        .put("192.168.0.0/16")
                                                        .put("127.0.0.0/8")
                                                        .put("169.254.0.0/16")
                                                        .put("fc00::/7")
                                                        .put("fe80::/10")
                                                        .put("::1/128"));
                                // The asset's "ip_cidr" array is passed through unchanged.
                                return route.put("ip", geo(context, "geoip-ru.json.gz").getJSONArray("ip_cidr"));
                        default:
                                // Only reachable for a type parse does not admit.
                                throw new IllegalStateException(type);
                }
        }

        /**
         * Expects the asset to be a JSON array whose first element is an object; anything else
         * throws.
         */
        private static JSONObject geo(Context context, String asset) throws Exception {
                return new JSONArray(readAsset(context, asset)).getJSONObject(0);
        }
}
