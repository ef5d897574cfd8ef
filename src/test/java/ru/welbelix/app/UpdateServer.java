package ru.welbelix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of an update download: an HTTPS server on 127.0.0.1 serving one release file ({@link #FILE}) at
 * {@code <url()>/<mode>/<name>}, with a self-signed certificate for 127.0.0.1 made by the JDK's keytool when it
 * starts. Starting it gives this JVM trust in that certificate (HttpsURLConnection's default socket factory), as a
 * device would trust the real server. Modes:
 * <ul>
 * <li>{@code ok}: 200 for the whole file; a {@code Range: bytes=N-} gets 206 with {@code bytes N-last/total}, or
 * 416 with {@code bytes *}{@code /total} when N is past the end;</li>
 * <li>{@code full}: ignores Range, always 200 with the whole file;</li>
 * <li>{@code cut}: 200 announcing the whole length, then half the body and a closed connection;</li>
 * <li>{@code short}: 200 announcing one byte more than the file, then the whole file and a closed connection;</li>
 * <li>{@code bad206}: a Range gets 206 whose Content-Range starts at 0; without Range as {@code ok};</li>
 * <li>{@code bad416}: a Range gets 416 whose total is not the file's; without Range as {@code ok};</li>
 * <li>{@code slow}: as {@code ok}, 8 KiB every 100 ms.</li>
 * </ul>
 * {@link #requests} records each request as {@code "<mode> <Range header or ->"}.
 */
public final class UpdateServer {
    /** The release: 256 KiB of fixed bytes. */
    public static final byte[] FILE = new byte[256 * 1024];
    public static final String SHA256;
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static String base;

    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 31 + (i >> 8));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(FILE)) {
                hex.append(String.format("%02x", b));
            }
            SHA256 = hex.toString();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UpdateServer() {
    }

    /**
     * The server's base URL ({@code https://127.0.0.1:<port>}), started on first use. The device is made ready for a
     * download: its default network (Robolectric's connected cell network) is validated, as a network that reaches a
     * server is, its storage has 2 GiB free (Robolectric's StatFs reports none), and it has been up for a while
     * (Robolectric's clock starts near 0; a device's uptime is never seconds when an update comes).
     */
    public static synchronized String url(Context app) {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        if (SystemClock.elapsedRealtime() < 600_000) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (network != null && caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        if (base == null) {
            try {
                base = start();
            } catch (Exception e) {
                throw new IllegalStateException("update server: " + e, e);
            }
        }
        return base;
    }

    private static String start() throws Exception {
        char[] pass = "welbelix".toCharArray();
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "welbelix", "-keypass", "welbelix").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(30, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", UpdateServer::serve);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String mode = path.length > 1 ? path[1] : "";
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(mode + " " + (range == null ? "-" : range));
            Matcher m = range == null ? null : RANGE.matcher(range);
            long from = m != null && m.matches() ? Long.parseLong(m.group(1)) : -1;
            int total = FILE.length;
            if (from >= 0 && !mode.equals("full") && !mode.equals("cut") && !mode.equals("short")) {
                if (mode.equals("bad206")) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (total - 1) + "/" + total);
                    send(exchange, 206, 0, total, false);
                } else if (mode.equals("bad416")) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + (total + 1));
                    exchange.sendResponseHeaders(416, -1);
                } else if (from >= total) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
                    send(exchange, 206, (int) from, total, mode.equals("slow"));
                }
            } else if (mode.equals("cut") || mode.equals("short")) {
                boolean cut = mode.equals("cut");
                exchange.sendResponseHeaders(200, cut ? total : total + 1);
                OutputStream body = exchange.getResponseBody();
                body.write(FILE, 0, cut ? total / 2 : total);
                body.flush();
            } else {
                send(exchange, 200, 0, total, mode.equals("slow"));
            }
        } catch (IOException clientGone) {
            // The download was stopped or the connection cut on purpose.
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, int from, int to, boolean slow) throws IOException {
        exchange.sendResponseHeaders(code, to - from);
        OutputStream body = exchange.getResponseBody();
        for (int at = from; at < to; ) {
            int n = Math.min(slow ? 8192 : 65536, to - at);
            body.write(FILE, at, n);
            body.flush();
            at += n;
            if (slow) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
