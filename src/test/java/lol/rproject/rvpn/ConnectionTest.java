package lol.rproject.rvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Device device;

    @Before public void open() throws Exception {
        device = Host.open();
        Host.activate(device);
    }

    @After public void close() throws Exception {
        Host.close(device);
    }

    /** The config that the engine stand-in runs. */
    private static JSONObject engineConfig() {
        try {
            Field running = LibXray.class.getDeclaredField("running");
            running.setAccessible(true);
            return (JSONObject) running.get(null);
        } catch (ReflectiveOperationException failed) {
            throw new AssertionError(failed);
        }
    }

    private boolean phase(String phase, String message) {
        // Matches the message as a prefix, so back-off texts can be checked without their full
        // wording.
        return phase.equals(device.state.optString("phase")) && device.state.optString("message").startsWith(message);
    }

    @Test public void connectsWithTheRulesAndServicesAndDisconnects() throws Exception {
        // The bypass app and routes are set before connecting, so the first tunnel and engine
        // config include them.
        new Preferences(device.activity).apps(Set.of("ru.example.bank"));
        device.call("route", "discord", true);
        device.call("saveRule", -1, "", "DOMAIN", "example.com", "REJECT", true);
        device.call("toggle");
        assertTrue(device.output.contains("android: asks for VPN consent"));
        device.consent(true);
        // onStartCommand sets connecting before the worker runs, so it is visible right after
        // consent.
        assertEquals("connecting", RvpnService.state.phase);
        assertTrue(device.await(() -> phase("on", ""), 20));
        // With "auto" selected, the node reported is the one the server's reply names.
        assertEquals("de-1", device.state.getString("node"));
        assertEquals("127.0.0.1", RvpnService.entryHost);
        // The user's bank app, then Telegram, whose service is not proxied; others aren't installed.
        assertEquals(List.of("ru.example.bank", "org.telegram.messenger"), TunBuilderShadow.excluded);
        String routes = engineConfig().getJSONObject("routing").getJSONArray("rules").toString();
        // The user's rule becomes a field rule on the tun inbound with a full: domain match and
        // the reject outbound.
        assertTrue(routes.contains("{\"type\":\"field\",\"inboundTag\":[\"tun\"],\"outboundTag\":\"reject\",\"domain\":[\"full:example.com\"]}"));
        assertTrue(routes.contains("\"domain\":[\"domain:discord.com\""));
        device.call("toggle");
        assertTrue(device.await(() -> phase("off", ""), 10));
        assertNull(engineConfig());
        assertEquals("", RvpnService.entryHost);
    }

    @Test public void reconnectsToAnotherNodeAndForChangedServices() throws Exception {
        Host.connect(device);
        // Selecting fi-1 leaves the stored node at "auto".
        device.call("select", "fi-1");
        assertEquals("auto", new Preferences(device.activity).node());
        // nl-1's first entry is closed, so its alternate is used.
        device.call("select", "nl-1");
        assertTrue(device.await(() -> "on".equals(RvpnService.state.phase) && "nl-1".equals(RvpnService.state.node), 20));
        device.call("route", "nowhere", true);
        device.call("route", "telegram", true);
        assertEquals(Set.of("telegram"), new Preferences(device.activity).proxyServices());
        // Changing services only marks routes dirty; the engine keeps its config until
        // applyRoutes.
        assertTrue(device.state.getBoolean("routesDirty"));
        JSONObject before = engineConfig();
        device.call("applyRoutes");
        // A different config object means the engine was restarted with the new services.
        assertTrue(device.await(() -> !device.state.optBoolean("routesDirty") && engineConfig() != before
                && "on".equals(RvpnService.state.phase), 20));
        assertTrue(engineConfig().toString().contains("domain:telegram.org\",\"domain:t.me"));
    }

    @Test public void measuresEntryPings() throws Exception {
        device.call("measure");
        // The first two nodes get a positive ping, while the last two report -1.
        assertTrue(device.await(() -> device.state.optJSONObject("profile").optJSONArray("nodes").optJSONObject(0).optInt("ping") > 0, 10));
        var nodes = device.state.getJSONObject("profile").getJSONArray("nodes");
        assertTrue(nodes.getJSONObject(1).getInt("ping") >= 1);
        assertEquals(-1, nodes.getJSONObject(2).getInt("ping"));
        assertEquals(-1, nodes.getJSONObject(3).getInt("ping"));
    }

    @Test public void reconnectsWhenTheHealthCheckFails() throws Exception {
        Host.connect(device);
        // The engine stand-in forwards no traffic, so its health check fails.
        assertTrue(device.await(() -> phase("connecting", "Соединение потеряно. Переподключение через 2 с."), 25));
        assertTrue(device.await(() -> phase("on", ""), 20));
    }

    @Test public void retriesWithBackOffAndStopsWhenRevoked() throws Exception {
        // us-1's only entry is closed.
        device.call("select", "us-1");
        device.call("toggle");
        device.consent(true);
        // The first and second failures give 2 s and then 4 s.
        assertTrue(device.await(() -> phase("connecting", "Узлы R PROXY не отвечают. Повтор через 2 с."), 15));
        assertTrue(device.await(() -> phase("connecting", "Узлы R PROXY не отвечают. Повтор через 4 с."), 15));
        // Clearing the server's tokens makes the next attempt a revoked rejection, which stops the
        // service and deletes the token.
        Host.server.tokens.clear();
        assertTrue(device.await(() -> phase("off", "Доступ закончился или отозван. Введи новый код."), 20));
        assertNull(new Preferences(device.activity).token());
    }
}
