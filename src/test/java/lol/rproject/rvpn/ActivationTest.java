package lol.rproject.rvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private Device device;

    @Before public void open() throws Exception {
        device = Host.open();
    }

    @After public void close() throws Exception {
        Host.close(device);
    }

    /**
     * Redeems one well-formed code and returns the rejection's message; an accepted code fails the
     * test.
     */
    private static String rejection(ActivationApi api) throws Exception {
        try {
            api.redeem("AB12-CD34", "device");
        } catch (ActivationApi.Rejected rejected) {
            return rejected.getMessage();
        }
        throw new AssertionError("Not rejected");
    }

    @Test public void refusesCodesThatAreMalformedOrUnpaid() throws Exception {
        int hits = Host.gatewayHits;
        // A short lowercase code is refused before any request: gatewayHits stays the same and
        // busy is false.
        device.call("activate", "ab12");
        assertFalse(device.state.getBoolean("busy"));
        assertEquals(hits, Host.gatewayHits);
        device.call("activate", "AB12-CD34");
        assertTrue(device.await(() -> "Код не найден или уже использован.".equals(device.state.optString("message")), 10));
        assertNull(new Preferences(device.activity).token());
        assertEquals(new JSONObject().toString(), device.state.getJSONObject("profile").toString());
    }

    @Test public void activatesRefreshesAndDropsARevokedToken() throws Exception {
        Host.activate(device);
        assertEquals("Ключ активирован.", device.state.getString("message"));
        assertTrue(device.output.contains("page: window.rvpn.activated()"));
        Preferences prefs = new Preferences(device.activity);
        String token = prefs.token();
        assertTrue(Host.server.tokens.containsKey(token));
        // The token must not appear as plain text in the "access" preference.
        String stored = device.activity.getSharedPreferences("rvpn", Context.MODE_PRIVATE).getString("access", "");
        assertFalse(stored.contains(token));
        // A node that the profile no longer lists falls back to "auto" on refresh.
        prefs.node("gone-1");
        device.call("refresh");
        assertTrue(device.await(() -> !device.state.optBoolean("busy") && "auto".equals(device.state.optString("node")), 10));
        assertEquals(4, device.state.getJSONObject("profile").getJSONArray("nodes").length());
        // With the server's tokens gone, the next refresh is treated as a revoked access.
        Host.server.tokens.clear();
        device.call("refresh");
        assertTrue(device.await(() -> "Доступ закончился или отозван. Введи новый код.".equals(device.state.optString("message")), 10));
        assertNull(prefs.token());
        assertFalse(device.state.getJSONObject("profile").has("userId"));
    }

    @Test public void movesPastGatewayErrorsAndKeepsOnlyShortServerMessages() throws Exception {
        ActivationApi api = new ActivationApi();
        int hits = Host.gatewayHits;
        Host.paid.add("GATE-0001");
        String token = api.redeem("GATE-0001", "device").getString("accessToken");
        assertEquals(hits + 1, Host.gatewayHits);
        // The next request starts at the origin that answered.
        assertEquals("active", api.profile(token).getString("status"));
        // The count stays at hits + 1 because the profile request goes straight to the origin that
        // answered.
        assertEquals(hits + 1, Host.gatewayHits);
        Host.gatewayStatus = 400;
        // A 201-character message is replaced by the generic text, while a 200-character one is
        // kept as is.
        Host.gatewayBody = new JSONObject().put("message", "x".repeat(201)).toString();
        assertEquals("Сервер R PROXY отклонил запрос.", rejection(new ActivationApi()));
        Host.gatewayBody = new JSONObject().put("message", "x".repeat(200)).toString();
        assertEquals("x".repeat(200), rejection(new ActivationApi()));
        try {
            // Lowercase letters fail the XXXX-XXXX format check and raise Rejected with the format
            // hint.
            new ActivationApi().redeem("ab12-cd34", "device");
            fail();
        } catch (ActivationApi.Rejected rejected) {
            assertEquals("Введи код в формате XXXX-XXXX.", rejected.getMessage());
        }
    }
}
