/*
 * Hosts one WebView whose bundled HTML page is the entire interface, and connects that page to the
 * VPN service and to stored preferences. Calls from the page come in through the JavaScript
 * interface, move to the UI thread, and change fields such as profile, busy, message and
 * routesDirty; each change ends in publish(), which builds a state snapshot and sends it to the
 * page only when it differs from the last one sent. A one-second ticker runs only while the
 * activity is resumed: it reads the service's static state, reacts to phase changes, samples
 * traffic rates and republishes. Network work runs on two single-thread executors, and their
 * results are applied on the UI thread after an isDestroyed check.
 */
package lol.rproject.rvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Request code for the system VPN consent screen, matched in onActivityResult.
	 */
	private static final int VPN_PERMISSION = 17;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Runs profile fetches, code redemption and update checks one at a time; pings use their own
	 * executor, so slow measurements do not hold up these requests.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ExecutorService pingWorker = Executors.newSingleThreadExecutor();
	private final ActivationApi api = new ActivationApi();
	/**
	 * Latest ping results keyed by host, replaced as a whole each round; publish reports -1 for
	 * any host that is missing.
	 */
	private final Map<String, Integer> pings = new LinkedHashMap<>();
	private Preferences prefs;
	private WebView web;
	private FrameLayout root;
	private JSONObject profile;
	private String version = "";
	private String message = "";
	/**
	 * Last JSON sent to the page; publish skips evaluateJavascript when the new snapshot equals
	 * it.
	 */
	private String lastJson = "";
	/**
	 * ready is set once the page calls ready(), and nothing is published before that; busy marks a
	 * profile or redeem request in flight; started is true between onResume and onPause;
	 * routesDirty marks route edits made while connected that no reconnect has applied yet.
	 */
	private boolean ready, busy, started, routesDirty, checkingUpdates, checkingPings;
	/**
	 * Rates are in bytes per second; lastSample of 0 means there is no baseline yet.
	 */
	private long rxRate, txRate, lastSample, lastRx, lastTx;
	private String lastPhase = "";
	/**
	 * Polls the service's static state every second, because the service does not push changes to
	 * this activity.
	 */
	private final Runnable ticker = new Runnable() {
		@Override public void run() {
			if (!started) return;
			String phase = RvpnService.state.phase;
			// lastPhase starts empty, so the first tick always counts as a change: phase "off"
			// then triggers refreshProfile, and phase "on" triggers refreshPings.
			if (!phase.equals(lastPhase)) {
				if ("on".equals(phase)) refreshPings();
				if ("off".equals(phase)) refreshProfile();
			}
			lastPhase = phase;
			sampleRates("on".equals(phase));
			publish();
			// Reschedules itself; onResume removes any pending callback before posting, so only
			// one chain runs at a time.
			main.postDelayed(this, 1000);
		}
	};

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		prefs = new Preferences(this);
		prefs.initializeRoutes();
		// If the package lookup fails, version stays empty.
		try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (PackageManager.NameNotFoundException ignored) {}
		root = new FrameLayout(this);
		web = new WebView(this);
		root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// On Android 11 and later the window draws edge to edge, and the root is padded by the
		// system bars, cutout and keyboard insets so the page is not covered and shrinks when the
		// keyboard opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			root.setOnApplyWindowInsetsListener((v, insets) -> {
				Insets padding = insets.getInsets(WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
				return insets;
			});
		}
		setContentView(root);
		paintSystemBars();
		// JavaScript is required for the bridge; file, content and network loads are all off, so
		// the page can use only what is inlined below.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setAllowContentAccess(false);
		web.getSettings().setBlockNetworkLoads(true);
		// Returning true cancels every navigation, so the WebView stays on the loaded page.
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}
		});
		web.addJavascriptInterface(new Interface(), "RVPNAndroid");
		try {
			// Fonts are inlined as base64 and the logo as raw SVG markup, because network and file
			// loads are blocked.
			String html = new String(asset("client.html"), StandardCharsets.UTF_8)
					.replace("{{MANROPE_REGULAR}}", base64(asset("Manrope-Regular.ttf")))
					.replace("{{MANROPE}}", base64(asset("Manrope-Bold.ttf")))
					.replace("{{LOGO}}", new String(asset("r-mark.svg"), StandardCharsets.UTF_8));
			web.loadDataWithBaseURL("https://rvpn.invalid/", html, "text/html", "UTF-8", null);
		}
		catch (Exception failed) {
			// Fallback used if any asset fails to load; this page never calls ready(), so publish
			// stays a no-op.
			web.loadData("<p>Не удалось загрузить интерфейс R PROXY.</p>", "text/html; charset=utf-8", "UTF-8");
		}
	}

	@Override public void onResume() {
		super.onResume();
		started = true;
		main.removeCallbacks(ticker);
		// post runs the first tick right away instead of waiting one second.
		main.post(ticker);
	}

	@Override public void onPause() {
		started = false;
		// Resets the rates and the baseline, so the first sample after resuming only sets a new
		// baseline instead of averaging over the paused time.
		sampleRates(false);
		main.removeCallbacks(ticker);
		super.onPause();
	}

	@Override public void onDestroy() {
		// ready is cleared first, so a publish from any callback still queued returns early;
		// shutdownNow interrupts both executors.
		ready = false;
		started = false;
		main.removeCallbacks(ticker);
		api.cancelInFlight();
		worker.shutdownNow();
		pingWorker.shutdownNow();
		web.removeJavascriptInterface("RVPNAndroid");
		root.removeView(web);
		web.destroy();
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		if (!ready) {
			super.onBackPressed();
			return;
		}
		// The page's back() returns true when it handled the navigation itself, and
		// evaluateJavascript delivers that result as the JSON text "true"; any other result falls
		// back to the default back behaviour.
		web.evaluateJavascript("window.rvpn.back()", result -> {
			if (!"true".equals(result) && !isFinishing()) super.onBackPressed();
		});
	}

	/**
	 * WebView calls these methods on a background thread; each one moves to the UI thread, so all
	 * activity fields are read and written only on the main thread.
	 */
	private final class Interface {
		@JavascriptInterface
		public void ready() {
			runOnUiThread(() -> {
				ready = true;
				publish();
			});
		}

		@JavascriptInterface
		public void toggle() {
			runOnUiThread(MainActivity.this::toggle);
		}

		@JavascriptInterface
		public void activate(String code) {
			runOnUiThread(() -> redeem(code));
		}

		@JavascriptInterface
		public void refresh() {
			runOnUiThread(MainActivity.this::refreshProfile);
		}

		@JavascriptInterface
		public void measure() {
			runOnUiThread(MainActivity.this::refreshPings);
		}

		@JavascriptInterface
		public void copyId() {
			runOnUiThread(MainActivity.this::copyId);
		}

		@JavascriptInterface
		public void select(String id) {
			runOnUiThread(() -> selectNode(id));
		}

		@JavascriptInterface
		public void route(String id, boolean enabled) {
			runOnUiThread(() -> editRoute(id, enabled));
		}

		@JavascriptInterface
		public void applyRoutes() {
			runOnUiThread(() -> {
				// Reconnects only when there are unapplied route edits; restart itself also
				// requires the "on" phase.
				if (routesDirty) restart();
			});
		}

		@JavascriptInterface
		public void saveRule(int index, String oldKey, String type, String target, String action, boolean first) {
			runOnUiThread(() -> MainActivity.this.saveRule(index, oldKey, type, target, action, first));
		}

		@JavascriptInterface
		public void changeRule(int index, String key, String action) {
			runOnUiThread(() -> MainActivity.this.changeRule(index, key, action));
		}

		@JavascriptInterface
		public void checkUpdates() {
			runOnUiThread(MainActivity.this::checkUpdates);
		}

		@JavascriptInterface
		public void chooseApps() {
			runOnUiThread(MainActivity.this::chooseApps);
		}
	}

	/**
	 * If the phase is "stopping", the call is ignored; any other phase except "off" sends a
	 * disconnect. From "off" it needs an allowed profile, and VpnService.prepare returns null when
	 * consent was already given, so the service can start at once.
	 */
	private void toggle() {
		if (busy) return;
		RvpnService.State state = RvpnService.state;
		if ("stopping".equals(state.phase)) return;
		if (!"off".equals(state.phase)) {
			startService(new Intent(this, RvpnService.class).setAction("lol.rproject.rvpn.DISCONNECT"));
			return;
		}
		if (profile == null || !ActivationApi.allowed(profile)) {
			show("Сначала активируй код в профиле.");
			return;
		}
		message = "";
		Intent consent = VpnService.prepare(this);
		if (consent == null) launchVPN();
		else startActivityForResult(consent, VPN_PERMISSION);
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == VPN_PERMISSION) {
			if (result == RESULT_OK) launchVPN();
			else show("Разреши PROXY в системном окне Android.");
		}
	}

	private void launchVPN() {
		try {
			startForegroundService(new Intent(this, RvpnService.class).setAction("lol.rproject.rvpn.CONNECT"));
			// A fresh connection leaves no pending route edits.
			routesDirty = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
				// On Android 13 and later, notification permission is requested after the service
				// has started, not before it.
				requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 18);
			}
		} catch (RuntimeException failed) {
			show("Не удалось запустить службу R PROXY.");
		}
	}

	/**
	 * Runs only when idle and disconnected; with no stored token the profile becomes null without
	 * a request being made.
	 */
	private void refreshProfile() {
		if (busy || !editable()) return;
		busy = true;
		publish();
		worker.execute(() -> {
			try {
				String token = prefs.token();
				JSONObject next = token == null ? null : api.profile(token);
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					// The node selection is normalized against the new profile before it is stored
					// and published.
					if (next != null) RvpnService.normalizeSelection(prefs, next);
					profile = next; busy = false; publish();
				});
			} catch (Exception failed) {
				// failed is called here on the worker thread and moves its UI changes to the main
				// thread itself.
				failed(failed);
			}
		});
	}

	private void redeem(String code) {
		// The code must be exactly two groups of four uppercase letters or digits joined by a
		// hyphen, e.g. "AB12-CD34"; anything else is ignored without a message.
		if (!editable() || code == null || !code.matches("[A-Z0-9]{4}-[A-Z0-9]{4}")) return;
		busy = true;
		message = "";
		publish();
		worker.execute(() -> {
			try {
				JSONObject result = api.redeem(code, prefs.deviceId());
				// The token is saved on the worker thread before the UI learns of the result.
				prefs.saveToken(result.getString("accessToken"));
				runOnUiThread(() -> {
					profile = result; busy = false; show("Ключ активирован.");
					if (ready) web.evaluateJavascript("window.rvpn.activated()", null);
				});
			} catch (Exception failed) {
				failed(failed);
			}
		});
	}

	/**
	 * Can run on the worker thread: a revoked rejection clears the stored token there, then the
	 * profile is dropped on the UI thread; rejection messages are shown as given, and any other
	 * error gets a generic message.
	 */
	private void failed(Exception failed) {
		if (isDestroyed()) return;
		boolean expired = failed instanceof ActivationApi.Rejected
				&& ((ActivationApi.Rejected) failed).revoked;
		if (expired) prefs.clearToken();
		runOnUiThread(() -> {
			if (isDestroyed()) return;
			if (expired) profile = null;
			busy = false;
			show(failed instanceof ActivationApi.Rejected
					? failed.getMessage() : "Не удалось загрузить профиль.");
		});
	}

	/**
	 * Activation and profile refresh are allowed only while disconnected.
	 */
	private boolean editable() { return !busy && "off".equals(RvpnService.state.phase); }

	/**
	 * Route and node edits are allowed while off or connected, but not during a transitional
	 * phase.
	 */
	private boolean routesEditable() {
		String phase = RvpnService.state.phase;
		return !busy && ("off".equals(phase) || "on".equals(phase));
	}

	/**
	 * Accepts "auto" or the id of an online node in the profile; choosing the node already stored
	 * does nothing, and while connected to another node the change reconnects at once.
	 */
	private void selectNode(String id) {
		if (!routesEditable() || id == null || profile == null) return;
		JSONArray nodes = profile.optJSONArray("nodes");
		boolean valid = "auto".equals(id);
		for (int index = 0; !valid && nodes != null && index < nodes.length(); index++) {
			JSONObject node = nodes.optJSONObject(index);
			valid = node != null && id.equals(node.optString("id")) && node.optBoolean("online");
		}
		if (!valid || id.equals(prefs.node())) return;
		prefs.node(id);
		message = "";
		if ("on".equals(RvpnService.state.phase) && !id.equals(RvpnService.state.node)) restart();
		publish();
	}

	/**
	 * Does nothing unless connected and idle; in that case routesDirty stays set.
	 */
	private void restart() {
		if (!"on".equals(RvpnService.state.phase) || busy) return;
		try {
			startService(new Intent(this, RvpnService.class).setAction("lol.rproject.rvpn.RECONNECT"));
			routesDirty = false;
		}
		catch (RuntimeException failed) { show("Не удалось применить настройки соединения. Попробуй ещё раз."); }
	}

	private void editRoute(String id, boolean enabled) {
		if (!routesEditable() || !RouteServices.contains(id)) return;
		Set<String> ids = prefs.proxyServices();
		// add and remove return true only when the set changed, so repeating the current state
		// neither saves nor marks routes dirty.
		if (enabled ? ids.add(id) : ids.remove(id)) {
			prefs.proxyServices(ids);
			routesChanged();
		}
	}

	/**
	 * index -1 means add; otherwise the stored rule at index must still have originalKey, which
	 * rejects edits made against a stale list in the page.
	 */
	private void saveRule(int index, String originalKey, String type, String target,
			String action, boolean first) {
		if (!routesEditable()) return;
		RoutingRule rule = RoutingRule.parse(type, target, action);
		if (rule == null) {
			show("Проверьте содержимое правила.");
			return;
		}
		try {
			List<RoutingRule> rules = prefs.rules();
			boolean add = index == -1;
			if (!add && !matchesRule(rules, index, originalKey)) {
				show("Список правил уже изменился.");
				return;
			}
			// The duplicate check skips the rule being edited, so re-saving a rule unchanged at
			// its own index passes; when adding, index is -1 and every rule is checked.
			for (int k = 0; k < rules.size(); k++)
				if (k != index && rules.get(k).key().equals(rule.key())) {
					show("Такое правило уже есть.");
					return;
				}
			if (add) {
				if (rules.size() >= RoutingRule.LIMIT) {
					show("Можно сохранить до 256 правил.");
					return;
				}
				// New rules go either to the top or to the end of the list.
				rules.add(first ? 0 : rules.size(), rule);
			} else {
				rules.set(index, rule);
			}
			prefs.saveRules(rules);
			routesChanged();
			// Tells the page only after a successful save.
			if (ready) web.evaluateJavascript("window.rvpn.ruleSaved()", null);
		} catch (Exception failed) {
			show("Не удалось сохранить правило.");
		}
	}

	/**
	 * Supports "delete", "up" and "down"; any other action gives next = -1 and returns without
	 * saving, as does moving index 0 up or the last rule down.
	 */
	private void changeRule(int index, String key, String action) {
		if (!routesEditable()) return;
		try {
			List<RoutingRule> rules = prefs.rules();
			if (!matchesRule(rules, index, key)) {
				show("Список правил уже изменился.");
				return;
			}
			if ("delete".equals(action)) rules.remove(index);
			else {
				// For example, index 2 with "up" swaps with 1, and with "down" swaps with 3 if
				// that position exists.
				int next = "up".equals(action) ? index - 1 : "down".equals(action) ? index + 1 : -1;
				if (next < 0 || next >= rules.size()) return;
				Collections.swap(rules, index, next);
			}
			prefs.saveRules(rules);
			routesChanged();
		} catch (Exception failed) {
			show("Не удалось изменить список правил.");
		}
	}

	private static boolean matchesRule(List<RoutingRule> rules, int index, String key) {
		return index >= 0 && index < rules.size() && rules.get(index).key().equals(key);
	}

	/**
	 * Lists launcher activities one per package, leaving out this app and sorting them by label
	 * without regard to case; the checkboxes change the selected set, and only the Save button
	 * stores it, after checking again that routes are editable and the set differs from a fresh
	 * read.
	 */
	private void chooseApps() {
		if (!routesEditable()) return;
		Map<String, String> apps = new LinkedHashMap<>();
		PackageManager packages = getPackageManager();
		Intent all = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo item : packages.queryIntentActivities(all, 0)) {
			String packageId = item.activityInfo.packageName;
			if (!getPackageName().equals(packageId))
				apps.put(packageId, item.loadLabel(packages).toString());
		}
		List<String> ids = new ArrayList<>(apps.keySet());
		ids.sort(Comparator.comparing(apps::get, String.CASE_INSENSITIVE_ORDER));
		if (ids.isEmpty()) { show("Нет приложений для выбора."); return; }
		Set<String> selected = prefs.apps();
		String[] labels = new String[ids.size()];
		boolean[] checked = new boolean[ids.size()];
		for (int index = 0; index < ids.size(); index++) {
			labels[index] = apps.get(ids.get(index));
			checked[index] = selected.contains(ids.get(index));
		}
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setTitle("Приложения напрямую")
				.setMultiChoiceItems(labels, checked, (dialog, index, value) -> {
					if (value) selected.add(ids.get(index));
					else selected.remove(ids.get(index));
				})
				.setNegativeButton("Отмена", null)
				.setPositiveButton("Сохранить", (dialog, button) -> {
					if (!routesEditable() || selected.equals(prefs.apps())) return;
					prefs.apps(selected);
					routesChanged();
				})
				.show();
	}

	/**
	 * Marks routes dirty only while connected; in any other phase the flag is cleared.
	 */
	private void routesChanged() {
		routesDirty = "on".equals(RvpnService.state.phase);
		message = "";
		publish();
	}

	/**
	 * Rate is the byte delta times 1000 divided by the elapsed milliseconds; e.g. 50000 new bytes
	 * over 2000 ms gives 25000 B/s. The counters cover all traffic of this app's uid.
	 */
	private void sampleRates(boolean active) {
		if (!active) {
			rxRate = txRate = 0;
			lastSample = 0;
			return;
		}
		int uid = android.os.Process.myUid();
		long now = SystemClock.elapsedRealtime();
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		// Needs a baseline, time that moved forward, and counters that are non-negative and not
		// decreasing; otherwise the previous rates are kept and only the baseline moves.
		if (lastSample > 0 && now > lastSample && rx >= lastRx && tx >= lastTx
				&& lastRx >= 0 && lastTx >= 0) {
			rxRate = (rx - lastRx) * 1000 / (now - lastSample);
			txRate = (tx - lastTx) * 1000 / (now - lastSample);
		}
		lastSample = now; lastRx = rx; lastTx = tx;
	}

	/**
	 * The active entry host is checked first, then hosts of online nodes, with at most 8 in total;
	 * the set drops duplicates, and checkingPings prevents overlapping rounds.
	 */
	private void refreshPings() {
		if (checkingPings || isDestroyed()) return;
		// The active VPN entry first, then hosts of online nodes, at most 8 in total.
		Set<String> candidates = new LinkedHashSet<>();
		String activeEntry = RvpnService.entryHost;
		if (!activeEntry.isEmpty()) candidates.add(activeEntry);
		JSONArray nodes = profile == null ? null : profile.optJSONArray("nodes");
		for (int index = 0; nodes != null && index < nodes.length() && candidates.size() < 8; index++) {
			JSONObject node = nodes.optJSONObject(index);
			if (node == null || !node.optBoolean("online")) continue;
			String host = EntryPing.host(node.optString("probeUrl"));
			if (!host.isEmpty()) candidates.add(host);
		}
		if (candidates.isEmpty()) return;
		checkingPings = true;
		pingWorker.execute(() -> {
			Map<String, Integer> fresh = new LinkedHashMap<>();
			for (String host : candidates) {
				// Checking between hosts lets shutdownNow in onDestroy stop the loop early.
				if (Thread.currentThread().isInterrupted()) return;
				fresh.put(host, EntryPing.measure(host));
			}
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				pings.clear();
				pings.putAll(fresh);
				checkingPings = false;
				publish();
			});
		});
	}

	/**
	 * Does nothing when there is no profile or the user id is empty.
	 */
	private void copyId() {
		String id = profile == null ? "" : profile.optString("userId");
		if (id.isEmpty()) return;
		getSystemService(ClipboardManager.class)
				.setPrimaryClip(ClipData.newPlainText("R PROXY ID", id));
		if (ready) web.evaluateJavascript("window.rvpn.copied()", null);
	}

	private void openUrl(String url) {
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
		catch (ActivityNotFoundException failed) { show("Не удалось открыть ссылку."); }
	}

	/**
	 * Shares the worker with profile requests, so a check waits behind any request in flight; a
	 * null result counts as a failure.
	 */
	private void checkUpdates() {
		if (checkingUpdates) return;
		checkingUpdates = true;
		show("Проверяем обновления…");
		worker.execute(() -> {
			String latest = AndroidUpdate.latest();
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				checkingUpdates = false;
				if (latest == null) show("Не удалось проверить обновления.");
				else if (!AndroidUpdate.newer(latest, version)) show("Установлена актуальная версия.");
				else {
					show("Доступна версия " + latest + ".");
					new AlertDialog.Builder(this).setTitle("Обновление R PROXY")
							.setMessage("Доступна версия " + latest + " для Android.")
							.setNegativeButton("Позже", null)
							.setPositiveButton("Скачать", (dialog, button) -> openUrl(AndroidUpdate.downloadUrl(latest)))
							.show();
				}
			});
		});
	}

	/**
	 * Adopts the service's profile when it has one, and sends the page only selected profile
	 * fields plus a summary of each node, where -1 means unknown load or ping.
	 */
	private void publish() {
		if (!ready || isDestroyed()) return;
		try {
			RvpnService.State state = RvpnService.state;
			if (state.profile != null) profile = state.profile;
			JSONObject publicProfile = new JSONObject();
			if (profile != null) {
				for (String key : new String[]{"userId", "status", "expiresAt", "usedBytes"})
					if (profile.has(key)) publicProfile.put(key, profile.get(key));
				JSONArray nodes = new JSONArray();
				JSONArray source = profile.optJSONArray("nodes");
				for (int index = 0; source != null && index < source.length(); index++) {
					JSONObject node = source.optJSONObject(index);
					if (node == null) continue;
					String id = node.optString("id");
					// The current node is measured through the active entry host.
					boolean current = id.equals(state.node);
					String host = current ? RvpnService.entryHost : EntryPing.host(node.optString("probeUrl"));
					nodes.put(new JSONObject()
							.put("id", id)
							.put("country", node.optString("country"))
							.put("city", node.optString("city"))
							.put("online", node.optBoolean("online"))
							.put("load", node.optInt("loadPercent", -1))
							.put("ping", pings.getOrDefault(host, -1)));
				}
				publicProfile.put("nodes", nodes);
			}
			// node falls back to the stored preference when the service reports none; a local
			// message takes priority over the service's; seconds is 0 until the service records a
			// start time.
			String json = new JSONObject()
					.put("phase", state.phase)
					.put("busy", busy)
					.put("node", state.node.isEmpty() ? prefs.node() : state.node)
					.put("message", message.isEmpty() ? state.message : message)
					.put("latency", pings.getOrDefault(RvpnService.entryHost, -1))
					.put("rxRate", rxRate).put("txRate", txRate)
					.put("version", version)
					.put("routesDirty", routesDirty)
					.put("checkingPings", checkingPings)
					.put("services", RouteServices.snapshot(prefs.proxyServices()))
					.put("seconds", state.start == 0 ? 0 : (SystemClock.elapsedRealtime() - state.start) / 1000)
					.put("rules", RoutingRule.snapshot(prefs.rules()))
					.put("appCount", prefs.apps().size())
					.put("profile", publicProfile).toString();
			if (!json.equals(lastJson)) {
				lastJson = json;
				// JSONObject.quote makes a JavaScript string literal; U+2028 and U+2029 are
				// escaped as well, because older JavaScript engines treat them as line breaks
				// inside string literals.
				String script = "window.rvpn.setState(JSON.parse("
						+ JSONObject.quote(json).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "))";
				web.evaluateJavascript(script, null);
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * The message stays in every snapshot until something clears it.
	 */
	private void show(String text) {
		message = text;
		publish();
	}

	/**
	 * Paints the root and WebView dark; on Android 11 and later it clears the light-bar flags so
	 * the bar icons stay light, and on older versions it colours the bars directly.
	 */
	private void paintSystemBars() {
		int color = Color.parseColor("#181817");
		root.setBackgroundColor(color);
		web.setBackgroundColor(color);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) controller.setSystemBarsAppearance(0,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
			return;
		}
		getWindow().setStatusBarColor(color);
		getWindow().setNavigationBarColor(color);
		getWindow().getDecorView().setSystemUiVisibility(0);
	}

	/**
	 * Reads the whole asset into memory in 8 KB chunks.
	 */
	private byte[] asset(String name) throws Exception {
		try (InputStream input = getAssets().open(name);
			 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
			return output.toByteArray();
		}
	}

	private static String base64(byte[] bytes) {
		// NO_WRAP keeps the encoded data on one line inside the page.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
