/*
 * Runs the VPN connection on a single worker thread. onStartCommand submits run, and run calls
 * connect to load the profile, try nodes in plan order and start the tunnel and engine on the
 * first node whose entry answers a probe. While connected, run waits on the reconnect semaphore in
 * HEALTH_SECONDS slices and checks health after each timeout. It then tears down and either
 * reconnects at once or backs off using ConnectionPlan.retrySeconds. The static state and
 * entryHost are replaced whole and read from other threads, including the tests. disconnect
 * interrupts the loop and queues teardown and finish behind it on the same worker.
 */
package lol.rproject.rvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN itself. One worker thread runs the connection loop: connect, then check health until a
 * check fails or a reconnect is asked, retrying with back-off until the user disconnects.
 */
public final class RvpnService extends VpnService {
	/**
	 * Timeout for each tryAcquire, so a healthy connection is checked about every 15 seconds while
	 * a reconnect request ends the wait at once.
	 */
	private static final int HEALTH_SECONDS = 15;
	/**
	 * Volatile and never mutated: each change assigns a new State, so another thread reading it
	 * sees phase, node, message and profile from one consistent step. The phases set here are off,
	 * connecting, on and stopping.
	 */
	static volatile State state = new State("off", "", "", null, 0);
	static volatile String entryHost = "";
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ActivationApi api = new ActivationApi();
	/**
	 * Starts with no permits; each RECONNECT received while on adds one, and the health wait in
	 * run consumes it.
	 */
	private final Semaphore reconnect = new Semaphore(0);
	private Preferences prefs;
	/**
	 * Guarded by this, because start sets it on the worker while teardown takes and clears it.
	 */
	private ParcelFileDescriptor tunnel;
	private Future<?> loop;

	/**
	 * start holds SystemClock.elapsedRealtime from the moment the phase became on, and 0 in every
	 * other phase.
	 */
	static final class State {
		final String phase, node, message;
		final JSONObject profile;
		final long start;
		State(String phase, String node, String message, JSONObject profile, long start) {
			this.phase = phase; this.node = node; this.message = message; this.profile = profile; this.start = start;
		}
	}

	/**
	 * Writes back the selection the plan accepts. Per the tests, an unknown id such as "x" becomes
	 * "auto" and a listed id is kept.
	 */
	static void normalizeSelection(Preferences prefs, JSONObject profile) {
		prefs.node(plan(profile).selection(prefs.node()));
	}

	/**
	 * Adds the profile's nodes in array order; a missing nodes array gives an empty plan and
	 * non-object entries are skipped.
	 */
	private static ConnectionPlan plan(JSONObject profile) {
		ConnectionPlan plan = new ConnectionPlan();
		JSONArray nodes = profile.optJSONArray("nodes");
		for (int index = 0; nodes != null && index < nodes.length(); index++) {
			JSONObject node = nodes.optJSONObject(index);
			if (node != null) plan.add(node.optString("id"), node.optBoolean("online"));
		}
		return plan;
	}

	/**
	 * Lets other code route a socket around the tunnel through VpnService.protect, which returns
	 * false when it cannot.
	 */
	boolean protectOutbound(int fd) {
		return protect(fd);
	}

	@Override public void onCreate() {
		super.onCreate();
		prefs = new Preferences(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int id) {
		// String.valueOf turns a null action into "null", which matches no branch, so such a start
		// only returns.
		String action = intent == null ? "" : String.valueOf(intent.getAction());
		if ("lol.rproject.rvpn.CONNECT".equals(action)) {
			foreground();
			// A second connect while connecting or connected changes nothing.
			if ("off".equals(state.phase)) {
				XrayCore.attach(this);
				// Captured before the tunnel exists, so later API calls avoid the tunnel.
				api.useNetwork(getSystemService(ConnectivityManager.class).getActiveNetwork());
				// Set before submitting, so a CONNECT that arrives before the worker runs already
				// sees connecting and is ignored.
				state = new State("connecting", "", "", null, 0);
				loop = worker.submit(this::run);
			}
		} else if ("lol.rproject.rvpn.DISCONNECT".equals(action)) {
			disconnect();
		} else if ("lol.rproject.rvpn.RECONNECT".equals(action) && "on".equals(state.phase)) {
			// Only honoured while on. A permit released while still connecting would sit in the
			// semaphore and end the next connection at its first wait.
			reconnect.release();
		}
		// START_NOT_STICKY keeps the system from recreating the service after killing it, so no
		// connection restarts without a user request.
		return START_NOT_STICKY;
	}

	@Override public void onRevoke() {
		disconnect();
	}

	@Override public void onDestroy() {
		XrayCore.detach(this);
		// shutdown lets tasks already queued, such as disconnect's teardown, still run; it does
		// not interrupt them.
		worker.shutdown();
		super.onDestroy();
	}

	private void foreground() {
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("rvpn", "R VPN", NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, "rvpn")
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle("R VPN")
				.setContentText("Защищённое соединение R PROXY")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.build();
		// Android 14 and later require a foreground service type to be passed with
		// startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else startForeground(1, notification);
	}

	/**
	 * failures counts consecutive failed attempts and is reset by each successful connect. It
	 * picks the sleep at the end of the loop: one failure gives 2 s, two give 4 s, capped at 30 s.
	 */
	private void run() {
		int failures = 0;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// A false result means connect has already called finish, so the loop only
				// returns.
				if (!connect()) return;
				failures = 0;
				// Stay connected until a reconnect is asked or a health check fails.
				boolean asked;
				// When a permit arrives, tryAcquire returns true and healthy is skipped by
				// short-circuit. On each timeout healthy runs, and the loop leaves on the first
				// false.
				while (!(asked = reconnect.tryAcquire(HEALTH_SECONDS, TimeUnit.SECONDS)) && healthy()) { }
				teardown();
				// A requested reconnect skips both the failure count and the back-off sleep below.
				if (asked) {
					update("connecting", "");
					continue;
				}
				failures++;
				update("connecting", "Соединение потеряно. Переподключение через "
						+ ConnectionPlan.retrySeconds(failures) + " с.");
			} catch (InterruptedException stopped) {
				// An interrupt comes from disconnect's cancel, whose queued task does the teardown
				// and sets the final state.
				return;
			} catch (Exception failed) {
				teardown();
				// After cancellation the exception is most likely the interrupted call's, so
				// neither state nor the back-off is touched.
				if (Thread.currentThread().isInterrupted()) return;
				// A revoked rejection clears the stored token and stops the service. Any other
				// rejection shows its own message with the delay, and other errors show a generic
				// text. ConnectionTest expects "...Повтор через 2 с." and then "4 с." for a node
				// that never answers.
				if (failed instanceof ActivationApi.Rejected && ((ActivationApi.Rejected) failed).revoked) {
					prefs.clearToken();
					finish(failed.getMessage());
					return;
				}
				failures++;
				update("connecting", (failed instanceof ActivationApi.Rejected ? failed.getMessage()
						: "Не удалось подключиться.") + " Повтор через " + ConnectionPlan.retrySeconds(failures) + " с.");
			}
			try {
				Thread.sleep(ConnectionPlan.retrySeconds(failures) * 1000L);
			} catch (InterruptedException stopped) {
				return;
			}
		}
	}

	/**
	 * An exception from the engine's check counts as unhealthy, so it leads to a reconnect instead
	 * of escaping run.
	 */
	private static boolean healthy() {
		try {
			return XrayCore.healthy();
		} catch (Exception failed) {
			return false;
		}
	}

	/**
	 * Returns false when the service has to stop: no token, or an access that is not allowed.
	 */
	private boolean connect() throws Exception {
		String token = prefs.token();
		if (token == null) {
			finish("Сначала активируй код в профиле.");
			return false;
		}
		JSONObject profile = api.profile(token);
		normalizeSelection(prefs, profile);
		// Keeps the current message, so a back-off text stays visible while this attempt runs.
		state = new State("connecting", "", state.message, profile, 0);
		if (!ActivationApi.allowed(profile)) {
			finish("Доступ не активен. Введи новый код.");
			return false;
		}
		ConnectionPlan plan = plan(profile);
		// For "auto" the requests are "auto" followed by the online nodes. A single node is tried
		// alone, and an offline or unlisted node gives an empty list that falls through to the
		// throw.
		for (String requested : plan.requests(plan.selection(prefs.node()))) {
			JSONObject reply = api.connect(token, requested);
			XrayCore.Probe probe = XrayCore.probe(reply);
			// When no entry answers, the reply's main vlessUrl is parsed only so the failure can
			// be reported with its port.
			XrayCore.Entry reported = probe != null ? probe.entry : XrayCore.parse(reply.optString("vlessUrl"));
			// A node field in the reply replaces the requested id, so state and the report name
			// the node the server returned.
			String node = reply.optString("node", requested);
			// Every tried node that yields a parsable entry is reported, with success equal to
			// whether its probe answered.
			if (reported != null) api.report(token, node, reported.port, probe != null);
			if (probe == null) continue;
			start(probe.entry, node, profile);
			return true;
		}
		// Reached when the plan gives no requests or no entry answers. The rejection is not
		// revoked, so run retries with back-off.
		throw new ActivationApi.Rejected("Узлы R PROXY не отвечают.", false);
	}

	private void start(XrayCore.Entry entry, String node, JSONObject profile) throws Exception {
		// A /30 tunnel address with default IPv4 and IPv6 routes sends all traffic into the
		// tunnel; 1280 is the IPv6 minimum MTU.
		Builder builder = new Builder()
				.setSession("R VPN")
				.setMtu(1280)
				.addAddress("10.10.14.1", 30)
				.addRoute("0.0.0.0", 0)
				.addRoute("::", 0)
				.addDnsServer("1.1.1.1");
		for (String app : RouteServices.bypassApps(prefs.proxyServices(), prefs.apps())) {
			try {
				builder.addDisallowedApplication(app);
			} catch (PackageManager.NameNotFoundException notInstalled) {
				// Only installed apps can be excluded.
			}
		}
		ParcelFileDescriptor established = builder.establish();
		// establish returns null when the app has no VPN consent or the consent was revoked.
		if (established == null) throw new IllegalStateException("VPN is not prepared");
		// Stored before the engine starts, so teardown can still close the descriptor if
		// XrayCore.start throws.
		synchronized (this) { tunnel = established; }
		XrayCore.start(this, entry, established.getFd(), prefs.rules(), prefs.proxyServices());
		entryHost = entry.host;
		// If disconnect has interrupted the worker meanwhile, its stopping phase is not
		// overwritten with on.
		if (!Thread.currentThread().isInterrupted())
			state = new State("on", node, "", profile, SystemClock.elapsedRealtime());
	}

	private void update(String phase, String message) {
		// Reads state once, so node and profile come from a single snapshot; start drops back to
		// 0.
		State current = state;
		if (!Thread.currentThread().isInterrupted())
			state = new State(phase, current.node, message, current.profile, 0);
	}

	/**
	 * Tears down the engine and the tunnel; the phase is left to the caller.
	 */
	private void teardown() {
		XrayCore.stop();
		entryHost = "";
		ParcelFileDescriptor current;
		// Taking and clearing the field together means a second teardown finds null and closes no
		// descriptor twice.
		synchronized (this) {
			current = tunnel;
			tunnel = null;
		}
		try {
			if (current != null) current.close();
		} catch (java.io.IOException ignored) {}
	}

	private void disconnect() {
		// Repeated DISCONNECT or revocation while off or already stopping does nothing.
		if ("off".equals(state.phase) || "stopping".equals(state.phase)) return;
		state = new State("stopping", state.node, "", state.profile, 0);
		// cancel(true) interrupts the worker thread; run returns on that interrupt or on the
		// interrupted checks.
		if (loop != null) loop.cancel(true);
		api.cancelInFlight();
		XrayCore.cancelHealth(this);
		// The worker runs one task at a time, so this runs after the loop has returned.
		worker.execute(() -> {
			teardown();
			finish("");
		});
	}

	private void finish(String message) {
		// Runs on the worker or the main thread. The service stop is posted to the main thread's
		// handler, while the new state is visible at once.
		state = new State("off", "", message, null, 0);
		main.post(() -> {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		});
	}
}
