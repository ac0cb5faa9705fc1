/*
 * Tests the connection logic as plain JUnit without Robolectric: XrayCore entry parsing and
 * probing over loopback sockets, ConnectionPlan's request order and back-off, version comparison
 * and ping host parsing. HealthEndpoint is checked against a local fake CONNECT proxy, which
 * records each request head it reads and sends a scripted reply for each.
 */
package lol.rproject.rvpn;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectionLogicTest {
    /**
     * ID and QUERY give the one URL shape the parser accepts; url places it on a loopback port.
     */
    private static final String ID = "4b2a1c3e-0d5f-4e6a-8b7c-9d0e1f2a3b4c";
    private static final String QUERY = "?type=ws&security=tls&encryption=none&path=%2Fv1%2Ftunnel";

    private static String url(int port) {
        return "vless://" + ID + "@127.0.0.1:" + port + QUERY;
    }

    @Test public void parsesOnlyWellFormedEntries() {
        // The uppercase id comes back in lowercase, and the appended %2Fde-1 is decoded onto the
        // path as /v1/tunnel/de-1.
        XrayCore.Entry entry = XrayCore.parse("vless://" + ID.toUpperCase() + "@node.example:8443" + QUERY + "%2Fde-1");
        assertEquals("node.example", entry.host);
        assertEquals(8443, entry.port);
        assertEquals(ID, entry.id);
        assertEquals("/v1/tunnel/de-1", entry.path);
        // Refused cases in order: another scheme, a short id group, a repeated parameter, a
        // parameter without a value, the path /v1/tunnel/x, another path, security other than tls,
        // port 0 and an IPv6 literal host.
        assertNull(XrayCore.parse(url(443).replace("vless:", "vmess:")));
        assertNull(XrayCore.parse(url(443).replace("0d5f", "d5f")));
        assertNull(XrayCore.parse(url(443) + "&type=ws"));
        assertNull(XrayCore.parse(url(443) + "&flag"));
        assertNull(XrayCore.parse(url(443) + "%2Fx"));
        assertNull(XrayCore.parse(url(443).replace("tunnel", "tunnels")));
        assertNull(XrayCore.parse(url(443).replace("security=tls", "security=none")));
        assertNull(XrayCore.parse(url(0)));
        assertNull(XrayCore.parse(url(443).replace("127.0.0.1", "[::1]")));
    }

    @Test public void probesEntriesInOrderAndSkipsFailures() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ServerSocket second = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int closed;
            // Binding and then closing a socket yields a port with nothing listening on it.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = probe.getLocalPort(); }
            // vlessUrl is tried first and is closed, the unparsable alternate is skipped, and the
            // first open alternate wins over the second.
            XrayCore.Probe probe = XrayCore.probe(new JSONObject().put("vlessUrl", url(closed)).put("alternateVlessUrls",
                    new JSONArray().put("not a url").put(url(first.getLocalPort())).put(url(second.getLocalPort()))));
            assertEquals(first.getLocalPort(), probe.entry.port);
            assertTrue(probe.ms >= 1);
            // A reply with no reachable entry, or with no URLs at all, gives null.
            assertNull(XrayCore.probe(new JSONObject().put("vlessUrl", url(closed))));
            assertNull(XrayCore.probe(new JSONObject()));
        }
    }

    @Test public void plansRequestsAndBackOff() {
        ConnectionPlan plan = new ConnectionPlan();
        plan.add("a", true);
        plan.add("b", false);
        plan.add("c", true);
        plan.add("auto", true);
        plan.add("", true);
        // The list is "auto" followed by online nodes in add order; the empty id and the added
        // "auto" do not appear again.
        assertEquals(List.of("auto", "a", "c"), plan.requests("auto"));
        // Re-adding a known id updates its online flag in place, so b keeps its position between a
        // and c.
        plan.add("a", false);
        plan.add("b", true);
        assertEquals(List.of("auto", "b", "c"), plan.requests("auto"));
        // An offline or unlisted node gives no requests, while selection maps an unlisted id to
        // "auto".
        assertEquals(List.of(), plan.requests("a"));
        assertEquals(List.of("c"), plan.requests("c"));
        assertEquals(List.of(), plan.requests("x"));
        assertEquals("auto", plan.selection("x"));
        assertEquals("a", plan.selection("a"));
        int[] seconds = new int[7];
        for (int failures = 0; failures < 7; failures++) seconds[failures] = ConnectionPlan.retrySeconds(failures);
        // Zero and one failures both give 2 s; the delay then doubles per failure and stops at 30
        // s.
        assertEquals("[2, 2, 4, 8, 16, 30, 30]", java.util.Arrays.toString(seconds));
    }

    @Test public void comparesVersionsAndReadsPingHosts() {
        // Components compare as numbers, so 1.10.0 is newer than 1.9.5. "1.1" is not newer than
        // "1.0.0", and a non-numeric component throws NumberFormatException.
        assertTrue(AndroidUpdate.newer("1.10.0", "1.9.5"));
        assertFalse(AndroidUpdate.newer("1.0.0", "1.0.0"));
        assertFalse(AndroidUpdate.newer("0.9.9", "1.0.0"));
        assertFalse(AndroidUpdate.newer("1.1", "1.0.0"));
        try {
            AndroidUpdate.newer("1.x.0", "1.0.0");
            fail();
        } catch (NumberFormatException expected) { }
        // The host keeps its case. A plain http URL, user info, an IPv6 literal or a non-URL all
        // give an empty string.
        assertEquals("Node-1.example.com", EntryPing.host("https://Node-1.example.com:8443/x"));
        assertEquals("", EntryPing.host("http://a.com/"));
        assertEquals("", EntryPing.host("https://u@a.com/"));
        assertEquals("", EntryPing.host("https://[::1]/"));
        assertEquals("", EntryPing.host("garbage"));
    }

    /** A CONNECT proxy on the endpoint's port: reads each request's head, answers with the next reply. */
    private static List<String> proxy(ServerSocket server, String... replies) {
        // The head list is shared with the test thread, so every add synchronizes on it.
        List<String> heads = new ArrayList<>();
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
                for (String reply : replies) {
                    // Reads header lines up to the blank line ending a request head, then writes
                    // the next reply; one accepted connection serves all the replies.
                    for (String line; (line = input.readLine()) != null && !line.isEmpty(); ) synchronized (heads) { heads.add(line); }
                    socket.getOutputStream().write(reply.getBytes(US_ASCII));
                }
            } catch (IOException ignored) { }
        });
        thread.setDaemon(true);
        thread.start();
        return heads;
    }

    @Test public void checksHealthThroughTheProxy() throws Exception {
        HealthEndpoint endpoint = HealthEndpoint.create();
        try (ServerSocket server = new ServerSocket(endpoint.port, 5, InetAddress.getByName("127.0.0.1"))) {
            // The first reply opens the tunnel for CONNECT and the second answers the GET sent
            // through it.
            List<String> heads = proxy(server, "HTTP/1.1 200 Connection established\r\n\r\n", "HTTP/1.1 204 No Content\r\n\r\n");
            assertTrue(endpoint.check("http://check.test/generate_204"));
            String credential = Base64.getEncoder().encodeToString((endpoint.username + ":" + endpoint.password).getBytes(US_ASCII));
            // The proxy must see CONNECT with Basic credentials, then the plain GET with
            // Connection: close.
            assertEquals(List.of("CONNECT check.test:80 HTTP/1.1", "Host: check.test:80", "Proxy-Authorization: Basic " + credential,
                    "GET /generate_204 HTTP/1.1", "Host: check.test:80", "Connection: close"), heads);
            // A 407 from the proxy makes the check return false instead of throwing.
            proxy(server, "HTTP/1.1 407 Proxy Authentication Required\r\n\r\n");
            assertFalse(endpoint.check("http://check.test/generate_204"));
            // Ninety 109-byte padding lines, about 9.8 KB of headers, must be refused as an
            // oversized response.
            proxy(server, "HTTP/1.1 200 OK\r\n" + ("X-Pad: " + "a".repeat(100) + "\r\n").repeat(90) + "\r\n");
            try {
                endpoint.check("http://check.test/generate_204");
                fail();
            } catch (IOException expected) {
                assertEquals("Oversized proxy response", expected.getMessage());
            }
            // After cancel, the check throws InterruptedException, and no proxy thread is started
            // for it.
            endpoint.cancel();
            try {
                endpoint.check("http://check.test/generate_204");
                fail();
            } catch (InterruptedException expected) { }
        }
    }
}
