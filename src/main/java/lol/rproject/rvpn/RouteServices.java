/*
 * Holds a fixed table of services, each with an id, a display name, a comma-separated list of
 * Android package names and a set of domain suffixes. Given the set of service ids the user wants
 * proxied, the static methods derive an app package list for services not in that set, the domain
 * lists of selected or unselected services, and a JSON list for display with a proxy flag per
 * service. Each result follows the table's order, and LinkedHashSet drops duplicates while keeping
 * the first occurrence.
 */
package lol.rproject.rvpn;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteServices {
        /**
         * Entry order sets the order of every derived list; an entry with an empty package string
         * adds no apps.
         */
        private static final RouteServices[] ALL = {
                new RouteServices("discord", "Discord", "com.discord",
                        "discord.com", "discord.gg", "discordapp.com", "discordapp.net", "discord.media"),
                new RouteServices("telegram", "Telegram",
                        "org.telegram.messenger,org.telegram.messenger.web,org.thunderdog.challegram",
                        "telegram.org", "t.me", "telegram.me", "telegram.dog", "telegra.ph", "graph.org", "telesco.pe"),
                new RouteServices("youtube", "YouTube",
                        "com.google.android.youtube,com.google.android.youtube.tv",
                        "youtube.com", "youtu.be", "youtube-nocookie.com", "googlevideo.com", "ytimg.com",
                        "youtubei.googleapis.com", "youtube.googleapis.com", "youtubekids.com"),
                new RouteServices("instagram", "Instagram",
                        "com.instagram.android,com.instagram.lite", "instagram.com", "cdninstagram.com", "ig.me"),
                new RouteServices("whatsapp", "WhatsApp",
                        "com.whatsapp,com.whatsapp.w4b", "whatsapp.com", "whatsapp.net", "wa.me"),
                new RouteServices("tiktok", "TikTok",
                        "com.zhiliaoapp.musically,com.ss.android.ugc.trill", "tiktok.com", "tiktokv.com", "tiktokcdn.com"),
                new RouteServices("chatgpt", "ChatGPT", "com.openai.chatgpt",
                        "chatgpt.com", "openai.com", "oaistatic.com", "oaiusercontent.com"),
                new RouteServices("claude", "Claude", "com.anthropic.claude",
                        "claude.ai", "anthropic.com", "claudeusercontent.com"),
                new RouteServices("cloudflare", "Cloudflare", "",
                        "cloudflare.com", "cloudflareaccess.com")
        };

        private final String id;
        private final String name;
        /**
         * Comma-separated with no spaces, since bypassApps splits on "," alone.
         */
        private final String packages;
        private final String[] domains;

        private RouteServices(String id, String name, String packages, String... domains) {
                this.id = id;
                this.name = name;
                this.packages = packages;
                this.domains = domains;
        }

        /**
         * Case-sensitive exact match of the id.
         */
        static boolean contains(String id) {
                for (var service : ALL) if (service.id.equals(id)) return true;
                return false;
        }

        static Set<String> allIds() {
                var result = new LinkedHashSet<String>();
                for (var service : ALL) result.add(service.id);
                return result;
        }

        /**
         * Starts from the user's set and adds the packages of each service whose id is not in
         * proxy. Example: proxy {"youtube"} and user {"x.y"} gives "x.y" and then the packages of
         * every other entry that lists any.
         */
        static Set<String> bypassApps(Set<String> proxy, Set<String> user) {
                var result = new LinkedHashSet<>(user);
                for (var service : ALL) {
                        if (proxy.contains(service.id) || service.packages.isEmpty()) continue;
                        for (var value : service.packages.split(",")) result.add(value);
                }
                return result;
        }

        /**
         * With isProxy true this collects domains of selected services, with false those of
         * unselected ones; each becomes "domain:" plus the suffix, the same form RoutingRule uses
         * for DOMAIN-SUFFIX.
         */
        static JSONArray matchDomains(Set<String> proxy, boolean isProxy) {
                var domains = new LinkedHashSet<String>();
                for (var service : ALL) {
                        if (proxy.contains(service.id) != isProxy) continue;
                        for (var domain : service.domains) domains.add(domain);
                }
                var result = new JSONArray();
                for (var domain : domains) result.put("domain:" + domain);
                return result;
        }

        /**
         * One object per table entry; ids in selected that match no entry are ignored.
         */
        static JSONArray snapshot(Set<String> selected) throws Exception {
                var result = new JSONArray();
                for (var service : ALL) {
                        result.put(new JSONObject()
                                .put("id", service.id)
                                .put("name", service.name)
                                .put("proxy", selected.contains(service.id)));
                }
                return result;
        }
}
