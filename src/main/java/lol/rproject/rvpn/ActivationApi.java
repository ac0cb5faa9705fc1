/*
 * Sends the app's JSON API calls over HTTPS to a list of origins and returns the parsed reply, or
 * throws Rejected with a user-facing message. Origins are tried in rotation, starting from the one
 * that last answered 200. redeem, profile, connect and report each pass a path, an optional bearer
 * token and an optional body to request, which does all the network work. Cancellation is shared
 * state: cancelInFlight bumps a generation counter and disconnects the registered connection, and
 * request compares its starting generation at each step, throwing InterruptedException once it is
 * stale. useNetwork sets the Network that later requests open their connections on.
 */
package lol.rproject.rvpn;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ActivationApi {
    // The setting rvpn.origins (comma-separated) replaces the list.
    private static final String[] ORIGINS = System.getProperty("rvpn.origins", String.join(",",
        "https://203.0.113.10:8443/",
        "https://203.0.113.10:2053/",
        "https://203.0.113.20:8443/")).split(",");
    /**
     * Connection of the request now in flight, guarded by this object's monitor; cancelInFlight
     * takes it and disconnects it.
     */
    private HttpsURLConnection activeConnection;
    /**
     * Bumped by each cancel; a request that captured an older value aborts at its next check.
     */
    private int cancellationGeneration;
    /**
     * Index into ORIGINS of the last origin that returned 200; the next request tries it first.
     */
    private volatile int lastOrigin;
    /**
     * Null means connections take the default route through url.openConnection.
     */
    private volatile Network underlyingNetwork;

    void useNetwork(Network network) {
        underlyingNetwork = network;
    }

    /**
     * The counter and slot change under the lock, but disconnect runs after leaving it, so the
     * monitor is not held while the socket closes.
     */
    void cancelInFlight() {
        HttpsURLConnection active;
        synchronized (this) {
            cancellationGeneration++;
            active = activeConnection;
            activeConnection = null;
        }
        if (active != null) active.disconnect();
    }

    private synchronized int generation() {
        return cancellationGeneration;
    }

    /**
     * An interrupted thread also counts as cancelled, so interrupting the caller stops a request
     * between steps.
     */
    private synchronized void checkCurrent(int generation) throws InterruptedException {
        if (generation != cancellationGeneration || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Request cancelled");
        }
    }

    JSONObject redeem(String code, String deviceId) throws Exception {
        // Only four uppercase letters or digits, a hyphen and four more pass, e.g. "AB12-CD34";
        // "ab12-cd34" is rejected before any network use, with revoked false.
        if (!code.matches("[A-Z0-9]{4}-[A-Z0-9]{4}")) throw new Rejected("Введи код в формате XXXX-XXXX.", false);
        return request("v1/redeem", null, new JSONObject().put("code", code).put("deviceId", deviceId));
    }

    JSONObject profile(String deviceToken) throws Exception {
        return request("v1/profile", deviceToken, null);
    }

    JSONObject connect(String deviceToken, String nodeId) throws Exception {
        return request("v1/connect", deviceToken, new JSONObject().put("node", nodeId));
    }

    /**
     * Best effort: every failure, including cancellation and Rejected, is discarded, so callers
     * never see an error.
     */
    void report(String deviceToken, String nodeId, int port, boolean reachable) {
        try {
            request("v1/reachability", deviceToken, new JSONObject()
                .put("node", nodeId).put("port", port).put("reachable", reachable));
        } catch (Exception ignored) {}
    }

    private JSONObject request(String path, String deviceToken, JSONObject requestBody) throws Exception {
        // Captured before any network work, so a cancel at any later point is caught by
        // checkCurrent.
        int requestGeneration = generation();
        Network network = underlyingNetwork;
        int preferred = lastOrigin;
        for (int offset = 0; offset < ORIGINS.length; offset += 1) {
            checkCurrent(requestGeneration);
            // Visits every origin once, starting at the preferred one; with three origins and
            // lastOrigin 2 the order is 2, 0, 1.
            int index = (preferred + offset) % ORIGINS.length;
            URL url = new URL(ORIGINS[index] + path);
            // A non-null network binds the connection to that Network instead of the default
            // route.
            HttpsURLConnection connection = (HttpsURLConnection)
                (network == null ? url.openConnection() : network.openConnection(url));
            try {
                synchronized (this) {
                    // The check and the registration share one lock, so a cancel either lands
                    // first and this throws, or comes later and disconnects this connection.
                    checkCurrent(requestGeneration);
                    activeConnection = connection;
                }
                // Redirects are not followed, so a 3xx status falls into the non-200 branch as
                // Rejected.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "R-PROXY-Android");
                if (deviceToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
                }
                if (requestBody != null) {
                    byte[] body = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The length is the UTF-8 byte count rather than the character count, so
                    // non-ASCII text is sized correctly.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                }
                int status = connection.getResponseCode();
                // Re-checked after the blocking call, so a cancel during the wait takes precedence
                // over any status handling.
                checkCurrent(requestGeneration);
                // Gateway errors: try the next origin.
                if (status == 502 || status == 503 || status == 504) continue;
                // 401 and 403 mean revocation only when a token was sent; a redeem call that gets
                // them falls to the generic non-200 branch.
                if (deviceToken != null && (status == 401 || status == 403)) {
                    throw new Rejected("Доступ закончился или отозван. Введи новый код.", true);
                }
                // The server's "message" replaces the default only if it is non-empty and at most
                // 200 characters; an absent or unparsable error body keeps the default.
                if (status != 200) {
                    String message = "Сервер R PROXY отклонил запрос.";
                    try {
                        JSONObject error = read(connection.getErrorStream());
                        String provided = error.optString("message");
                        if (!provided.isEmpty() && provided.length() <= 200) message = provided;
                    } catch (Exception ignored) {}
                    throw new Rejected(message, false);
                }
                JSONObject reply = read(connection.getInputStream());
                checkCurrent(requestGeneration);
                // Written only after a successful reply, so a failing origin never becomes
                // preferred.
                lastOrigin = index;
                return reply;
            } catch (IOException ignored) {
                checkCurrent(requestGeneration);
            } finally {
                synchronized (this) {
                    // Clears the slot only if it still holds this connection, since cancelInFlight
                    // may already have taken it.
                    if (activeConnection == connection) activeConnection = null;
                }
                connection.disconnect();
            }
        }
        // Reached after every origin gave a gateway status or an IOException.
        throw new Rejected("Сервер R PROXY не ответил. Попробуй ещё раз.", false);
    }

    private static JSONObject read(InputStream stream) throws Exception {
        // getErrorStream can return null when there is no body; this yields an empty object, so
        // optString finds no message.
        if (stream == null) return new JSONObject();
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) break;
                // Checked before writing, so a reply of exactly 65536 bytes is accepted and one
                // byte more throws IOException.
                if (output.size() + count > 65536) throw new IOException("Response too large");
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * True only for status "pending" or "active"; a missing status reads as "" and gives false.
     */
    static boolean allowed(JSONObject access) {
        String status = access.optString("status");
        return "pending".equals(status) || "active".equals(status);
    }

    static final class Rejected extends Exception {
        /**
         * True only for a 401 or 403 on a request that carried a device token.
         */
        final boolean revoked;
        Rejected(String message, boolean revoked) {
            super(message);
            this.revoked = revoked;
        }
    }
}
