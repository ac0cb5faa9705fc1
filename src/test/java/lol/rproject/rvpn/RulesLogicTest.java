/*
 * Plain JVM unit tests, with no Android runtime, of the rule checks: RoutingRule.parse for each
 * rule type and action, Preferences.domain on URL-like input, and RouteServices choosing bypassed
 * apps and matched domains from the set of proxied services. Each assertion pins either the
 * normalized value kept or a rejection, which comes back as null.
 */
package lol.rproject.rvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RulesLogicTest {
    /**
     * Parses with the VPN action, so only type and value decide the outcome; a rejected rule gives
     * null, an accepted one its normalized value.
     */
    private static String parsed(String type, String value) {
        RoutingRule rule = RoutingRule.parse(type, value, "VPN");
        return rule == null ? null : rule.value;
    }

    @Test public void parsesEachRuleTypeAndRejectsTheRest() {
        assertEquals("ru", parsed("DOMAIN-SUFFIX", "ru"));
        assertNull(parsed("DOMAIN", "ru"));
        assertEquals("example.com", parsed("DOMAIN", ".Example.COM."));
        assertEquals("example.com", parsed("DOMAIN", "https://example.com/path"));
        assertNull(parsed("DOMAIN-SUFFIX", "exa mple.com"));
        // 507 spaces plus the five characters of a.com make 512 characters and still parse, while
        // 513 give null, so the length limit counts the raw value before trimming.
        assertEquals("a.com", parsed("DOMAIN", " ".repeat(507) + "a.com"));
        assertNull(parsed("DOMAIN", " ".repeat(508) + "a.com"));
        assertEquals("10.0.0.0/32", parsed("IP-CIDR", "10.0.0.0/32"));
        assertNull(parsed("IP-CIDR", "10.0.0.0/33"));
        assertNull(parsed("IP-CIDR", "256.0.0.0/8"));
        assertNull(parsed("IP-CIDR", "01.0.0.0/8"));
        assertNull(parsed("IP-CIDR", "10.0.0.0"));
        assertEquals("fc00::/7", parsed("IP-CIDR", "fc00::/7"));
        assertNull(parsed("IP-CIDR", "::/129"));
        assertNull(parsed("IP-CIDR", "::ffff:10.0.0.1/128"));
        assertEquals("category-ru", parsed("GEOSITE", "CATEGORY-RU"));
        assertNull(parsed("GEOSITE", "category-us"));
        assertEquals("RU", parsed("GEOIP", "ru"));
        assertNull(parsed("GEOIP", "US"));
        assertEquals("tcp", parsed("NETWORK", "TCP"));
        assertNull(parsed("NETWORK", "icmp"));
        assertEquals("bittorrent", parsed("PROTOCOL", "BitTorrent"));
        assertNull(parsed("PROTOCOL", "ftp"));
        assertNull(parsed("PROCESS", "a"));
        assertNull(RoutingRule.parse("DOMAIN", "a.com", "ALLOW"));
        assertNull(RoutingRule.parse(null, "a.com", "VPN"));
    }

    @Test public void normalizesDomainsFromUrls() {
        assertEquals("xn--e1afmkfd.xn--p1ai", Preferences.domain("HTTPS://Пример.РФ/path"));
        assertEquals("a.com", Preferences.domain("a.com."));
        assertEquals("a.com", Preferences.domain("http://a.com:8080/"));
        assertNull(Preferences.domain("ftp://a.com"));
        assertNull(Preferences.domain("https://user@a.com"));
        assertNull(Preferences.domain("localhost"));
        assertNull(Preferences.domain("a.c"));
    }

    @Test public void picksAppsAndDomainsByService() {
        // The proxied set is copied into a mutable LinkedHashSet so that the later equality check
        // would catch bypassApps changing it; the user's app is expected first, then apps of
        // services not proxied, with the proxied service's app left out.
        Set<String> proxy = new LinkedHashSet<>(Set.of("discord"));
        Set<String> apps = RouteServices.bypassApps(proxy, Set.of("my.app"));
        assertEquals("my.app", apps.iterator().next());
        assertTrue(apps.containsAll(List.of("org.telegram.messenger", "com.openai.chatgpt")));
        assertFalse(apps.contains("com.discord"));
        assertEquals(Set.of("discord"), proxy);
        // With true the proxied services' domains come back as domain: entries; with false the
        // other services' domains, so discord is absent there.
        assertEquals("[\"domain:discord.com\",\"domain:discord.gg\",\"domain:discordapp.com\",\"domain:discordapp.net\","
                + "\"domain:discord.media\"]", RouteServices.matchDomains(proxy, true).toString());
        String direct = RouteServices.matchDomains(proxy, false).toString();
        assertFalse(direct.contains("discord"));
        assertTrue(direct.startsWith("[\"domain:telegram.org\"") && direct.endsWith("\"domain:cloudflareaccess.com\"]"));
    }
}
