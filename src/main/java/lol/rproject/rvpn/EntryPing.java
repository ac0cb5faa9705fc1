/*
 * Measures round-trip time to a server's host with one run of the system ping binary. host accepts
 * only an https URL with no user info and a plain host name, returning "" otherwise. measure turns
 * "" or any failure into -1, and a reply into a positive millisecond count.
 */
package lol.rproject.rvpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EntryPing {
    private static final Pattern ROUND_TRIP = Pattern.compile("\\btime[=<]([0-9.]+)\\s*ms");

    static String host(String server) {
        try {
            URL url = new URL(server);
            String host = url.getHost();
            // The host must start with a letter or digit and contain only letters, digits, dots
            // and hyphens, at most 253 characters; this also excludes bracketed IPv6 literals.
            if (!"https".equals(url.getProtocol())
                || url.getUserInfo() != null
                || !host.matches("[a-zA-Z0-9][a-zA-Z0-9.-]{0,252}")) return "";
            return host;
        } catch (Exception exception) {
            return "";
        }
    }

    static int measure(String entryHost) {
        if (entryHost.isEmpty()) return -1;
        Process process = null;
        try {
            // Resolving here hands ping a numeric address, and -n skips the reverse lookup of the
            // reply.
            String address = InetAddress.getByName(entryHost).getHostAddress();
            process = new ProcessBuilder("/system/bin/ping", "-n", "-c", "1", "-W", "1", address)
                .redirectErrorStream(true).start();
            // Sends one packet with a one-second wait, capped at 1.6 s overall; a timeout or a
            // non-zero exit gives -1.
            if (!process.waitFor(1600, TimeUnit.MILLISECONDS) || process.exitValue() != 0) return -1;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher match = ROUND_TRIP.matcher(line);
                    if (match.find()) {
                        // "time=0.4 ms" rounds to 0, so the value is clamped to 1 to keep any
                        // reply positive.
                        return Math.max(1, (int) Math.round(Double.parseDouble(match.group(1))));
                    }
                }
            }
            return -1;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return -1;
        } catch (Exception exception) {
            return -1;
        } finally {
            // Kills ping if it was still running after the wait timed out.
            if (process != null && process.isAlive()) process.destroy();
        }
    }
}
