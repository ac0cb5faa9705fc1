/*
 * Finds the newest Android APK version listed on the download page and builds its download link.
 * latest fetches the page, scans it for links matching LINK and keeps the highest version
 * according to newer. It returns null on a non-200 status, an oversized page or any exception.
 * downloadUrl joins the same base with the file name.
 */
package lol.rproject.rvpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class AndroidUpdate {
    /**
     * Each version part is one to six digits, so Integer.parseInt in newer cannot overflow.
     */
    private static final Pattern LINK =
        Pattern.compile("href=\"\\./build/R-VPN-Android-([0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6})\\.apk\"");
    /**
     * Must end with a slash, since downloadUrl appends "build/..." directly.
     */
    private static final String SITE = System.getProperty("rvpn.downloads", "https://downloads.example/");

    static String latest() {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(SITE).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx status also yields null.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // A page over 4 MiB gives null rather than a partial scan.
                    if (output.size() + count > 4 * 1024 * 1024) return null;
                    output.write(buffer, 0, count);
                }
                Matcher match = LINK.matcher(new String(output.toByteArray(), StandardCharsets.UTF_8));
                // Takes the highest version among the links, whatever their page order.
                String newest = null;
                while (match.find()) if (newest == null || newer(match.group(1), newest)) newest = match.group(1);
                return newest;
            }
        } catch (Exception exception) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Compares part by part as integers, so "1.10.0" is newer than "1.9.9". Anything without
     * exactly three parts gives false, and a non-numeric part throws NumberFormatException.
     */
    static boolean newer(String version, String current) {
        String[] proposed = version.split("\\.");
        String[] installed = current.split("\\.");
        if (proposed.length != 3 || installed.length != 3) return false;
        for (int index = 0; index < proposed.length; index += 1) {
            int compared = Integer.compare(
                Integer.parseInt(proposed[index]), Integer.parseInt(installed[index]));
            if (compared == 0) continue;
            return compared > 0;
        }
        // Equal versions do not count as newer.
        return false;
    }

    static String downloadUrl(String version) {
        return SITE + "build/R-VPN-Android-" + version + ".apk";
    }
}
