// Stand-in for the Android device around the app, under Robolectric: it points the app's settings
// and the app's TLS trust at the server stand-in, installs the host pieces that Robolectric lacks
// and a few launcher apps, opens MainActivity as Android does, runs each service intent that the
// activity starts on the real RvpnService, and plays the page's part of the bridge.
package lol.rproject.rvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public final class Device {
    /** Launcher apps installed on the device, package and label. */
    static final String[][] APPS = {
        {"org.telegram.messenger", "Telegram"}, {"ru.example.bank", "Банк"}, {"com.example.notes", "Заметки"}
    };
    private static final String STATE = "window.rvpn.setState(JSON.parse(";
    private static StandInServer server;
    final List<String> output = new ArrayList<>();
    JSONObject state;
    MainActivity activity;
    private ServiceController<RvpnService> service;
    private Object bridge;
    private Intent consent;
    private int startId;

    /**
     * Starts the server stand-in once per JVM, from the factory given, and points the settings
     * and the app's TLS trust at it.
     */
    static synchronized StandInServer server(ServerFactory factory) throws Exception {
        if (server != null) return server;
        Path keyStore = Path.of("target", "stand-in-tls.p12");
        Files.createDirectories(keyStore.getParent());
        StandInServer.certificate(keyStore);
        // The app's HTTPS trusts the stand-in's certificate, however the JVM's default TLS context was made.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.tls(keyStore).getSocketFactory());
        server = factory.create(keyStore);
        System.setProperty("rvpn.origins", server.origin());
        System.setProperty("rvpn.downloads", server.origin() + "downloads/");
        return server;
    }

    interface ServerFactory {
        StandInServer create(Path keyStore) throws Exception;
    }

    /** Installs the host pieces and apps, then opens the app as Android does and as the page does. */
    Device open() throws Exception {
        AndroidKeyStoreProvider.install();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Application application = RuntimeEnvironment.getApplication();
        for (String[] app : APPS) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = app[0];
            info.name = app[0] + ".Main";
            info.nonLocalizedLabel = app[1];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = info;
            shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
            PackageInfo installed = new PackageInfo();
            installed.packageName = app[0];
            installed.applicationInfo = info.applicationInfo;
            shadowOf(application.getPackageManager()).installPackage(installed);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("RVPNAndroid");
        call("ready");
        // The page keeps its buttons off while the opening profile load runs.
        await(() -> state != null && !state.optBoolean("busy"), 10);
        return this;
    }

    /** Calls a bridge method as the page does. */
    void call(String name, Object... args) throws Exception {
        Method method = method(name);
        if (method == null || method.getParameterCount() != args.length)
            throw new IllegalArgumentException("No bridge method " + name + " with " + args.length + " arguments");
        method.setAccessible(true);
        method.invoke(bridge, args);
        step(Duration.ZERO);
    }

    Method method(String name) {
        for (Method method : bridge.getClass().getDeclaredMethods()) if (method.getName().equals(name)) return method;
        return null;
    }

    /** Lets time pass on the main looper, runs started services and collects what the page gets. */
    void step(Duration time) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(RvpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            if ("android.net.vpn.PREPARE".equals(intent.getAction())) {
                consent = intent;
                output.add("android: asks for VPN consent");
            } else {
                output.add("android: opens " + intent.getAction() + " " + intent.getDataString());
            }
        }
        List<String> scripts;
        synchronized (PageShadow.scripts) {
            scripts = new ArrayList<>(PageShadow.scripts);
            PageShadow.scripts.clear();
            PageShadow.callbacks.clear();
        }
        for (String script : scripts) {
            if (script.startsWith(STATE)) {
                String quoted = script.substring(STATE.length(), script.length() - 2);
                state = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
                output.add("state: " + state);
            } else {
                output.add("page: " + script);
            }
        }
    }

    /** Steps a second at a time until the condition holds; false after the given seconds. */
    boolean await(BooleanSupplier condition, int seconds) throws Exception {
        for (int index = 0; index < seconds * 5; index++) {
            step(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** The user's answer to Android's VPN consent; granted once, it is not asked again. */
    void consent(boolean granted) throws Exception {
        if (consent == null) throw new IllegalStateException("No consent asked");
        if (granted) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        consent = null;
        step(Duration.ZERO);
    }

    /** Presses back; the page answers whether it closed something. */
    void back(String answer) throws Exception {
        activity.onBackPressed();
        synchronized (PageShadow.scripts) {
            int last = PageShadow.scripts.lastIndexOf("window.rvpn.back()");
            ValueCallback<String> callback = last < 0 ? null : PageShadow.callbacks.get(last);
            if (callback != null) callback.onReceiveValue(answer);
        }
        step(Duration.ZERO);
        // From Android 12 a root activity's back moves its task to the back instead of finishing.
        if (activity.isFinishing() || shadowOf(activity).isTaskMovedToBack()) output.add("android: the app goes back");
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the open dialog shows: title, items with their ticks, buttons. */
    String describe() {
        AlertDialog dialog = dialog();
        if (dialog == null) return "android: no dialog open";
        StringBuilder text = new StringBuilder("dialog: ").append(shadowOf(dialog).getTitle());
        CharSequence message = shadowOf(dialog).getMessage();
        if (message != null && message.length() > 0) text.append(" — ").append(message);
        ListView list = dialog.getListView();
        for (int index = 0; list != null && index < list.getCount(); index++)
            text.append("\n  ").append(index).append(list.isItemChecked(index) ? " [x] " : " [ ] ").append(list.getItemAtPosition(index));
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE})
            if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == 0)
                text.append("\n  (").append(button == AlertDialog.BUTTON_POSITIVE ? "positive" : "negative")
                        .append(") ").append(dialog.getButton(button).getText());
        return text.toString();
    }

    void tick(int index) throws Exception {
        shadowOf(dialog()).clickOnItem(index);
        step(Duration.ZERO);
    }

    void press(boolean positive) throws Exception {
        dialog().getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        step(Duration.ZERO);
    }

    String clipboard() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : "";
    }
}
