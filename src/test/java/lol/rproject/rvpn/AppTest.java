/*
 * Tests the activity with Robolectric through the Device driver. The page is checked for its
 * template filled in, with two embedded TrueType fonts and an inline SVG logo, and the resource
 * table for matching every R field. The first published state, the back button handshake with the
 * page, copying the user id and the bypass-app dialog are covered. Update checks are run against
 * files placed in Host.builds.
 */
package lol.rproject.rvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Device device;

    @Before public void open() throws Exception {
        device = Host.open();
    }

    @After public void close() throws Exception {
        Host.close(device);
    }

    @Test public void opensThePageWithFontsAndLogoAndPublishesTheFirstState() throws Exception {
        // The WebView is the first child of the first child of the activity's content view.
        WebView web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) device.activity
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("RVPNAndroid.ready()"));
        // No "{{" left means every template placeholder was filled in.
        assertFalse(page.contains("{{"));
        // A TrueType file starts 00 01 00 00, "AAEAAA" in base64; the logo is inlined as SVG.
        assertEquals(2, page.split("base64,AAEAAA", -1).length - 1);
        assertTrue(page.contains("<svg"));
        assertEquals(R.style.RvpnTheme, device.activity.getApplicationInfo().theme);
        // Every field of every R inner class must resolve to its own type and entry name, so each
        // id maps to its resource.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), device.activity.getResources().getResourceTypeName(id));
                assertEquals(field.getName(), device.activity.getResources().getResourceEntryName(id));
            }
        assertEquals("off", device.state.getString("phase"));
        assertEquals("1.0.0", device.state.getString("version"));
        assertEquals("auto", device.state.getString("node"));
        assertEquals(6, device.state.getJSONArray("rules").length());
        JSONArray services = device.state.getJSONArray("services");
        // The defaults are six rules and nine services, with no service proxied.
        assertEquals(9, services.length());
        for (int index = 0; index < services.length(); index++) assertFalse(services.getJSONObject(index).getBoolean("proxy"));
    }

    @Test public void backClosesThePageFirstAndThenLeavesTheApp() throws Exception {
        // When the page answers "true" the app stays; only the "false" answer lets the activity go
        // back.
        device.back("true");
        assertFalse(device.output.contains("android: the app goes back"));
        device.back("false");
        assertTrue(device.output.contains("android: the app goes back"));
    }

    @Test public void copiesTheUserId() throws Exception {
        Host.activate(device);
        device.output.clear();
        device.call("copyId");
        assertEquals(device.state.getJSONObject("profile").getString("userId"), device.clipboard());
        assertTrue(device.output.contains("page: window.rvpn.copied()"));
    }

    @Test public void choosesAppsThatBypassTheVpn() throws Exception {
        device.call("chooseApps");
        // The dialog lists three installed apps, all unchecked, with cancel and save buttons.
        assertEquals("dialog: Приложения напрямую\n  0 [ ] Telegram\n  1 [ ] Банк\n  2 [ ] Заметки"
                + "\n  (negative) Отмена\n  (positive) Сохранить", device.describe());
        // Ticking item 0 and cancelling stores nothing; ticking item 1, Банк, and saving stores
        // its package.
        device.tick(0);
        device.press(false);
        assertTrue(new Preferences(device.activity).apps().isEmpty());
        device.call("chooseApps");
        device.tick(1);
        device.press(true);
        device.await(() -> device.state.optInt("appCount") == 1, 5);
        assertEquals(java.util.Set.of("ru.example.bank"), new Preferences(device.activity).apps());
    }

    @Test public void checksForUpdatesAndOffersTheDownload() throws Exception {
        // 1.10.0 must beat 1.2.0, which works only if versions compare as numbers and not as text.
        List<String> builds = List.of("R-VPN-Android-0.9.0.apk", "R-VPN-Android-1.10.0.apk", "R-VPN-Android-1.2.0.apk");
        Files.createFile(Host.builds.resolve(builds.get(0)));
        try {
            device.call("checkUpdates");
            // With only 0.9.0 available, older than the installed 1.0.0, the app reports it is up
            // to date.
            assertTrue(device.await(() -> "Установлена актуальная версия.".equals(device.state.optString("message")), 10));
            Files.createFile(Host.builds.resolve(builds.get(1)));
            Files.createFile(Host.builds.resolve(builds.get(2)));
            device.call("checkUpdates");
            assertTrue(device.await(() -> "Доступна версия 1.10.0.".equals(device.state.optString("message")), 10));
            // Accepting the offer opens a VIEW intent on the newest build's download URL.
            device.press(true);
            assertTrue(device.output.contains("android: opens android.intent.action.VIEW "
                    + Host.server.origin() + "downloads/build/R-VPN-Android-1.10.0.apk"));
        } finally {
            // The build files are always deleted, so other tests start with an empty builds
            // directory.
            for (String name : builds) Files.deleteIfExists(Host.builds.resolve(name));
        }
    }
}
