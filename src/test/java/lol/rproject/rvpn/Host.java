package lol.rproject.rvpn;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' side of the stand-ins: the one way the billing stand-in accepts a code (codes that a
 * test pays for), and a gateway origin in front of it that answers what a test sets.
 */
final class Host {
    static final Set<String> paid = ConcurrentHashMap.newKeySet();
    static volatile int gatewayStatus = 502;
    static volatile String gatewayBody = "";
    static volatile int gatewayHits;
    static StandInServer server;
    static Path builds;

    static Device open() throws Exception {
        server = Device.server(keyStore -> {
            builds = Files.createTempDirectory("builds");
            HttpsServer gateway = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            gateway.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls(keyStore)));
            gateway.createContext("/", exchange -> {
                gatewayHits++;
                byte[] body = gatewayBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(gatewayStatus, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            gateway.start();
            StandInServer paying = new StandInServer(keyStore, builds) {
                @Override protected boolean accepts(String code) {
                    return paid.contains(code);
                }
            };
            System.setProperty("rvpn.gateway", "https://127.0.0.1:" + gateway.getAddress().getPort() + "/");
            return paying;
        });
        System.setProperty("rvpn.origins", System.getProperty("rvpn.gateway") + "," + server.origin());
        gatewayStatus = 502;
        gatewayBody = "";
        synchronized (PageShadow.scripts) {
            PageShadow.scripts.clear();
            PageShadow.callbacks.clear();
        }
        return new Device().open();
    }

    /** Activates a code that the test paid for; the app then holds an allowed profile. */
    static void activate(Device device) throws Exception {
        paid.add("PAID-0001");
        device.call("activate", "PAID-0001");
        if (!device.await(() -> device.state.optJSONObject("profile").has("userId"), 10))
            throw new AssertionError("Not activated: " + device.state);
    }

    /** Connects as the user does: toggle, consent, then waits for "on". */
    static void connect(Device device) throws Exception {
        device.call("toggle");
        device.consent(true);
        if (!device.await(() -> "on".equals(RvpnService.state.phase) && "on".equals(device.state.optString("phase")), 20))
            throw new AssertionError("Not connected: " + device.state);
    }

    /** Leaves no connection behind for the next test: the service's state is process-wide. */
    static void close(Device device) throws Exception {
        if (!"off".equals(RvpnService.state.phase) && !"stopping".equals(RvpnService.state.phase)) device.call("toggle");
        device.await(() -> "off".equals(RvpnService.state.phase), 20);
    }
}
