/*
 * Robolectric tests of the routing rule list as the page edits it: each test gets a device from
 * Host.open, calls the bridge methods saveRule and changeRule through it, and reads the stored
 * list back through Preferences as space-joined rule keys. They also check the one-time migration
 * of the older domain sets and the order in which XrayCore.config turns rules and proxied services
 * into engine routes.
 */
package lol.rproject.rvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Device device;

    @Before public void open() throws Exception {
        device = Host.open();
    }

    @After public void close() throws Exception {
        Host.close(device);
    }

    private String keys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (RoutingRule rule : new Preferences(device.activity).rules()) keys.add(rule.key());
        return String.join(" ", keys);
    }

    /**
     * A refused save must set the given message in the page state and leave the stored list as it
     * was, so keys are compared before and after.
     */
    private void refused(String message, Object... saveRule) throws Exception {
        String before = keys();
        device.call("saveRule", saveRule);
        assertEquals(message, device.state.getString("message"));
        assertEquals(before, keys());
    }

    @Test public void addsEditsMovesAndDeletesRules() throws Exception {
        String defaults = keys();
        // Index -1 with an empty key adds a rule; the test expects one saved with true before the
        // default rules, one saved with false after them, and the URL stored as example.com.
        device.call("saveRule", -1, "", "DOMAIN-SUFFIX", "https://Example.com/path", "VPN", true);
        assertTrue(device.output.contains("page: window.rvpn.ruleSaved()"));
        device.call("saveRule", -1, "", "IP-CIDR", "10.0.0.0/8", "REJECT", false);
        assertEquals("DOMAIN-SUFFIX,example.com,VPN " + defaults + " IP-CIDR,10.0.0.0/8,REJECT", keys());
        device.call("saveRule", 0, "DOMAIN-SUFFIX,example.com,VPN", "DOMAIN", "www.example.com", "DIRECT", false);
        assertTrue(keys().startsWith("DOMAIN,www.example.com,DIRECT GEOIP,LAN,DIRECT"));
        refused("Такое правило уже есть.", -1, "", "GEOIP", "lan", "DIRECT", true);
        refused("Проверьте содержимое правила.", -1, "", "DOMAIN", "localhost", "VPN", true);
        refused("Список правил уже изменился.", 0, "DOMAIN-SUFFIX,example.com,VPN", "DOMAIN", "a.com", "VPN", false);
        refused("Список правил уже изменился.", 99, "", "DOMAIN", "a.com", "VPN", false);
        device.call("changeRule", 0, "DOMAIN,www.example.com,DIRECT", "down");
        assertTrue(keys().startsWith("GEOIP,LAN,DIRECT DOMAIN,www.example.com,DIRECT"));
        // Moving back up, up again at the top, and the last rule down are expected to leave the
        // order unchanged, as the check after the delete shows.
        device.call("changeRule", 1, "DOMAIN,www.example.com,DIRECT", "up");
        device.call("changeRule", 0, "DOMAIN,www.example.com,DIRECT", "up");
        device.call("changeRule", 7, "IP-CIDR,10.0.0.0/8,REJECT", "down");
        device.call("changeRule", 0, "DOMAIN,www.example.com,DIRECT", "delete");
        assertEquals(defaults + " IP-CIDR,10.0.0.0/8,REJECT", keys());
        List<RoutingRule> full = new Preferences(device.activity).rules();
        // Fills the list to 256 rules through Preferences, bypassing the bridge checks, so that
        // one more save through the bridge hits the limit.
        for (int index = full.size(); index < 256; index++) full.add(RoutingRule.parse("DOMAIN", "host" + index + ".example", "VPN"));
        new Preferences(device.activity).saveRules(full);
        refused("Можно сохранить до 256 правил.", -1, "", "DOMAIN", "one-more.example", "VPN", false);
    }

    @Test public void migratesLegacyDomainSetsOnce() throws Exception {
        var data = device.activity.getSharedPreferences("rvpn", Context.MODE_PRIVATE);
        // With routingRules removed, reading the rules migrates proxyDomains into VPN rules and
        // domains into DIRECT rules, each set sorted, ahead of the defaults.
        data.edit().remove("routingRules").putStringSet("proxyDomains", Set.of("b.com", "a.com"))
                .putStringSet("domains", Set.of("ru", "c.org")).commit();
        assertEquals("DOMAIN-SUFFIX,a.com,VPN DOMAIN-SUFFIX,b.com,VPN DOMAIN-SUFFIX,c.org,DIRECT"
                + " DOMAIN-SUFFIX,ru,DIRECT GEOIP,LAN,DIRECT GEOSITE,category-ru,DIRECT GEOIP,RU,DIRECT"
                + " DOMAIN-SUFFIX,su,DIRECT DOMAIN-SUFFIX,xn--p1ai,DIRECT", keys());
        // Once the migrated list is stored, later legacy changes are ignored, so migration runs
        // only while routingRules is absent.
        data.edit().putStringSet("proxyDomains", Set.of("d.com")).commit();
        assertTrue(keys().startsWith("DOMAIN-SUFFIX,a.com,VPN"));
        Set<String> many = new java.util.HashSet<>();
        for (int index = 0; index < 300; index++) many.add("host" + index + ".example");
        data.edit().remove("routingRules").putStringSet("proxyDomains", many).commit();
        assertEquals(RoutingRule.LIMIT, new Preferences(device.activity).rules().size());
    }

    @Test public void ordersEngineRoutesAndExpandsGeoLists() throws Exception {
        List<RoutingRule> rules = new Preferences(device.activity).rules();
        rules.add(0, RoutingRule.parse("PROTOCOL", "bittorrent", "REJECT"));
        JSONArray routes = XrayCore.config(device.activity, XrayCore.parse(
                "vless://4b2a1c3e-0d5f-4e6a-8b7c-9d0e1f2a3b4c@127.0.0.1:443?type=ws&security=tls&encryption=none&path=%2Fv1%2Ftunnel"),
                7, rules, Set.of("discord")).getJSONObject("routing").getJSONArray("rules");
        List<String> order = new ArrayList<>();
        for (int index = 0; index < routes.length(); index++) {
            JSONObject route = routes.getJSONObject(index);
            // Labels each route by its first match: a route with a port is taken as the DNS route
            // and labelled 53 unread, otherwise the first domain, IP or protocol.
            Object match = route.has("port") ? "53" : route.has("domain") ? route.getJSONArray("domain").get(0)
                    : route.has("ip") ? route.getJSONArray("ip").get(0) : route.getJSONArray("protocol").get(0);
            order.add(route.getString("outboundTag") + " " + match);
        }
        // Expected: the DNS route, then rules in list order with the service routes after the LAN
        // rule, proxied before direct; geo rules show only their first expanded entry.
        assertEquals(List.of("dns-out 53", "reject bittorrent", "direct 10.0.0.0/8", "proxy domain:discord.com",
                "direct domain:telegram.org", "direct full:ya.ru", "direct 5.255.255.0/24", "direct domain:ru",
                "direct domain:su", "direct domain:xn--p1ai"), order);
        String geosite = routes.getJSONObject(5).getJSONArray("domain").toString();
        assertTrue(geosite.contains("\"full:gosuslugi.ru\",\"domain:yandex.ru\""));
        assertEquals(5, routes.getJSONObject(6).getJSONArray("ip").length());
    }
}
