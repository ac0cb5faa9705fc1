package lol.rproject.rvpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HealthEndpoint {
    final int port;
    final String username;
    final String password;
    /**
     * Socket of the check in progress, so cancel can close it from another thread.
     */
    private Socket current;
    /**
     * Never cleared once set.
     */
    private boolean cancelled;

    private HealthEndpoint(int port, String username, String password) {
        this.port = port;
        this.username = username;
        this.password = password;
    }

    static HealthEndpoint create() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(
            0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        SecureRandom random = new SecureRandom();
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
        byte[] username = new byte[24];
        byte[] password = new byte[24];
        random.nextBytes(username);
        random.nextBytes(password);
        return new HealthEndpoint(port,
            Base64.getUrlEncoder().withoutPadding().encodeToString(username),
            Base64.getUrlEncoder().withoutPadding().encodeToString(password));
    }

    void cancel() {
        Socket active;
        synchronized (this) {
            cancelled = true;
            active = current;
        }
        if (active != null) {
            try {
                // Closing the socket makes a blocked connect or read in check fail with an
                // exception.
                active.close();
            } catch (IOException ignored) {
            }
        }
    }

    boolean check(String providedUrl) throws Exception {
        // Reparsing toASCIIString percent-encodes non-ASCII characters, so the request lines
        // written as US-ASCII keep them intact.
        URI source = new URI(new URI(providedUrl).toASCIIString());
        boolean secure = "https".equals(source.getScheme());
        if ((!secure && !"http".equals(source.getScheme()))
            || source.getHost() == null
            || source.getUserInfo() != null) {
            throw new IOException("Invalid health endpoint");
        }
        String host = source.getHost();
        int port = source.getPort() > 0 ? source.getPort() : (secure ? 443 : 80);
        String authority = host + ":" + port;
        Socket socket = new Socket();
        // Same lock pattern as cancel: a cancel either happened first and this throws, or it comes
        // later and closes this socket.
        synchronized (this) {
            if (cancelled) throw new InterruptedException("Health request cancelled");
            current = socket;
        }
        // Closes the raw socket on every exit path, including early false returns.
        try (socket) {
            socket.connect(new InetSocketAddress("127.0.0.1", this.port), 3000);
            socket.setSoTimeout(5000);
            String credential = Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
            write(socket.getOutputStream(), "CONNECT " + authority
                + " HTTP/1.1\r\nHost: " + authority
                + "\r\nProxy-Authorization: Basic " + credential
                + "\r\n\r\n");
            InputStream input = socket.getInputStream();
            // Any CONNECT status other than 200 means unreachable; a malformed status line throws.
            if (status(line(input)) != 200) return false;
            int length = 0;
            // Skips the proxy's headers up to the blank line, capping their total at 8192
            // characters on top of the per-line limit.
            for (String value = line(input); !value.isEmpty(); value = line(input)) {
                length += value.length();
                if (length > 8192) throw new IOException("Oversized proxy response");
            }
            if (secure) {
                // Layers TLS over the tunnel for the target host and port, with autoClose true so
                // closing tls also closes the socket.
                try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, host, port, true)) {
                    SSLParameters parameters = tls.getSSLParameters();
                    // Makes the handshake verify that the certificate matches the host, not only
                    // that it chains to a trusted root.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    tls.setSSLParameters(parameters);
                    tls.setSoTimeout(5000);
                    tls.startHandshake();
                    return request(tls, source, authority);
                }
            }
            return request(socket, source, authority);
        } finally {
            synchronized (this) {
                if (current == socket) current = null;
            }
        }
    }

    private static boolean request(Socket socket, URI source, String authority) throws Exception {
        String path = source.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        if (source.getRawQuery() != null) path += "?" + source.getRawQuery();
        write(socket.getOutputStream(), "GET " + path + " HTTP/1.1\r\n"
            + "Host: " + authority + "\r\nConnection: close\r\n\r\n");
        int response = status(line(socket.getInputStream()));
        return response >= 200 && response < 300;
    }

    private static void write(OutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /**
     * Splits into at most three parts, so "HTTP/1.1 204 No Content" gives 204, while "HTTP/2 200"
     * or a four-digit code throws.
     */
    private static int status(String statusLine) throws IOException {
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].matches("HTTP/1\\.[01]")
            || !parts[1].matches("[0-9]{3}")) {
            throw new IOException("Invalid health response");
        }
        return Integer.parseInt(parts[1]);
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed; this matters because after
     * the CONNECT headers the same stream carries the target's bytes. Each byte becomes one char,
     * a trailing CR is dropped, and more than 2048 bytes without a newline throws.
     */
    private static String line(InputStream input) throws IOException {
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < 2048; index += 1) {
            int character = input.read();
            if (character == -1) throw new IOException("Incomplete health response");
            if (character == '\n') return value.toString().replaceFirst("\\r$", "");
            value.append((char) character);
        }
        throw new IOException("Oversized health response line");
    }
}
