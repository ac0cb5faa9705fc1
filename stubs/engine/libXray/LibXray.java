// Stand-in for the proxy engine libXray (native, not served for a plain JVM). It keeps the dialer
// controller and the running config, and measures pingBatch entries with a real TCP connect; it
// forwards no traffic and runs no TUN, which is the engine's part.
package libXray;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static volatile DialerController controller;
    private static volatile JSONObject running;

    private LibXray() {}

    /**
     * Unlike the engine, this stub only keeps the controller and never calls its protectFd, not
     * even for the sockets pingBatch opens.
     */
    public static void registerDialerController(DialerController value) {
        controller = value;
    }

    /** Answers {"success":bool,"data":{...}} for {"apiVersion":3,"method":M,"payload":{...}}. */
    public static String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.getJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (call.getString("method")) {
                case "runXray": {
                    // Only checks that these three sections exist and keeps the config; unlike the
                    // engine, it parses none of their contents.
                    JSONObject config = new JSONObject(payload.getString("xrayJson"));
                    config.getJSONArray("inbounds");
                    config.getJSONArray("outbounds");
                    config.getJSONObject("routing");
                    running = config;
                    break;
                }
                case "stopXray":
                    running = null;
                    break;
                case "getXrayState":
                    data.put("running", running != null);
                    break;
                case "pingBatch":
                    data.put("results", pingBatch(payload));
                    break;
                default:
                    return new JSONObject().put("success", false).toString();
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception failed) {
            return "{\"success\":false}";
        }
    }

    private static JSONArray pingBatch(JSONObject payload) throws Exception {
        JSONArray configs = payload.getJSONArray("configs");
        int timeout = payload.getInt("timeout") * 1000;
        JSONArray results = new JSONArray();
        for (int index = 0; index < configs.length(); index++) {
            JSONObject item = configs.getJSONObject(index);
            JSONObject server = outbound(new JSONObject(item.getString("xrayJson")), item.getString("outboundTag"))
                    .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            long started = System.nanoTime();
            JSONObject result = new JSONObject().put("success", false).put("delay", 0);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), timeout);
                result.put("success", true).put("delay", Math.max(1, (System.nanoTime() - started) / 1_000_000));
            } catch (java.io.IOException refused) {
                // Refused or timed out: success stays false.
            }
            results.put(result);
        }
        return results;
    }

    private static JSONObject outbound(JSONObject config, String tag) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++)
            if (tag.equals(outbounds.getJSONObject(index).optString("tag"))) return outbounds.getJSONObject(index);
        throw new IllegalArgumentException("No outbound " + tag);
    }
}
