// Stand-in for the Go core's running Xray instance: a SOCKS5 inbound whose every CONNECT is relayed over plain TCP to the first proxy outbound's server.
// It appends to the error log that the config's log.error names: a "[Warning] core: Xray <version> started" line when the
// inbound listens, and a "[Warning] failed to dial" line for each CONNECT whose server refuses or can't be reached (the
// form that XrayController.flushLogs and ErrorClassifier read). The tun bridge's log stays unwritten.
package renreNo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayRelay {
    private static final List<String> PROXY_PROTOCOLS = Arrays.asList("vless", "vmess", "trojan", "shadowsocks");

    private final ServerSocket server;
    private final String user;
    private final String pass;
    private final String targetHost;
    private final int targetPort;
    private final File errorLog;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean running = true;

    private XrayRelay(ServerSocket server, String user, String pass, String targetHost, int targetPort, File errorLog) {
        this.server = server;
        this.user = user;
        this.pass = pass;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.errorLog = errorLog;
    }

    /** Opens the config's socks inbound and starts accepting. */
    static XrayRelay start(JSONObject config) throws IOException {
        JSONObject socks = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "socks".equals(inbound.optString("protocol"))) {
                socks = inbound;
                break;
            }
        }
        if (socks == null) {
            throw new IllegalArgumentException("failed to build inbound: no socks inbound");
        }
        int port = socks.optInt("port", 0);
        if (port == 0) {
            throw new IllegalArgumentException("port 0 is not allowed");
        }
        String listen = socks.optString("listen", "127.0.0.1");
        if (listen.isEmpty()) {
            listen = "127.0.0.1";
        }
        String user = null;
        String pass = null;
        JSONObject settings = socks.optJSONObject("settings");
        JSONArray accounts = settings == null ? null : settings.optJSONArray("accounts");
        // Only the first account is read, so a client must use that one user and password, whereas
        // Xray accepts any account listed in the socks settings.
        JSONObject account = accounts == null ? null : accounts.optJSONObject(0);
        if (account != null) {
            user = account.optString("user");
            pass = account.optString("pass");
        }
        // Picks the first outbound with a vless, vmess, trojan or shadowsocks protocol and ignores
        // routing, whereas Xray follows its routing rules and otherwise sends traffic to the first
        // outbound of any protocol.
        JSONObject target = proxyServer(config.optJSONArray("outbounds"));
        if (target == null) {
            throw new IllegalArgumentException("failed to build outbound: no proxy outbound with a server address");
        }
        ServerSocket server = new ServerSocket();
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(listen), port));
        } catch (IOException e) {
            server.close();
            throw new IOException(listen + ":" + port + ": address already in use", e);
        }
        JSONObject log = config.optJSONObject("log");
        String errorPath = log == null ? "" : log.optString("error");
        XrayRelay relay = new XrayRelay(server, user, pass, target.optString("address").trim(), target.optInt("port"),
                errorPath.isEmpty() ? null : new File(errorPath));
        relay.log("[Warning] core: Xray " + RenreNo.VERSION + " started");
        Thread accept = new Thread(relay::acceptLoop, "xray-socks-in");
        accept.setDaemon(true);
        accept.start();
        return relay;
    }

    /** settings {address, port}, else settings.vnext[0], else settings.servers[0] of the first proxy outbound. */
    private static JSONObject proxyServer(JSONArray outbounds) {
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !PROXY_PROTOCOLS.contains(outbound.optString("protocol"))) {
                continue;
            }
            JSONObject settings = outbound.optJSONObject("settings");
            JSONObject server = settings;
            if (settings != null && !settings.has("address")) {
                JSONArray list = settings.optJSONArray("vnext");
                if (list == null) {
                    list = settings.optJSONArray("servers");
                }
                server = list == null ? null : list.optJSONObject(0);
            }
            if (server == null || server.optString("address").trim().isEmpty()) {
                return null;
            }
            int port = server.optInt("port", 0);
            return port >= 1 && port < 65536 ? server : null;
        }
        return null;
    }

    /** Appends one "yyyy/MM/dd HH:mm:ss <line>" line to the error log, when the config names one. */
    private synchronized void log(String line) {
        if (errorLog == null) {
            return;
        }
        String stamped = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n";
        try (FileOutputStream out = new FileOutputStream(errorLog, true)) {
            out.write(stamped.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    boolean isRunning() {
        return running;
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                break;
            }
            open.add(client);
            Thread t = new Thread(() -> serve(client), "xray-socks-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // greeting: VER NMETHODS METHODS
            if (in.readUnsignedByte() != 5) {
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int wanted = user == null ? 0x00 : 0x02;
            boolean offered = false;
            for (byte m : methods) {
                offered |= (m & 0xff) == wanted;
            }
            if (!offered) {
                out.write(new byte[] {5, (byte) 0xff});
                return;
            }
            out.write(new byte[] {5, (byte) wanted});
            if (wanted == 0x02) {
                // RFC 1929: VER ULEN UNAME PLEN PASSWD
                in.readUnsignedByte();
                byte[] u = new byte[in.readUnsignedByte()];
                in.readFully(u);
                byte[] p = new byte[in.readUnsignedByte()];
                in.readFully(p);
                boolean good = user.equals(new String(u, StandardCharsets.UTF_8)) && pass.equals(new String(p, StandardCharsets.UTF_8));
                out.write(new byte[] {1, (byte) (good ? 0 : 1)});
                if (!good) {
                    return;
                }
            }
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            int addrLen = atyp == 1 ? 4 : atyp == 4 ? 16 : atyp == 3 ? in.readUnsignedByte() : -1;
            if (addrLen < 0) {
                out.write(reply(8));
                return;
            }
            // The requested destination address and port are read and thrown away, so every
            // CONNECT ends up at the outbound server itself, unlike Xray, which carries the
            // requested destination through the outbound protocol.
            in.readFully(new byte[addrLen + 2]);
            // Any command but CONNECT gets status 7 (command not supported), whereas Xray's socks
            // inbound can also serve UDP ASSOCIATE when udp is enabled.
            if (cmd != 1) {
                out.write(reply(7));
                return;
            }
            upstream = new Socket();
            try {
                // This is a plain TCP connection with no VLESS, VMess, Trojan or Shadowsocks
                // handshake and no TLS, so the bytes reach the server exactly as the client sent
                // them, unlike Xray, which wraps them in the outbound protocol.
                upstream.connect(new InetSocketAddress(targetHost, targetPort), 10000);
            } catch (IOException e) {
                String reason = e instanceof SocketTimeoutException ? "i/o timeout"
                        : e instanceof UnknownHostException ? "no such host" : String.valueOf(e.getMessage());
                log("[Warning] failed to dial " + targetHost + ":" + targetPort + ": " + reason);
                out.write(reply(5));
                return;
            }
            open.add(upstream);
            out.write(reply(0));
            out.flush();
            Socket up = upstream;
            Thread back = new Thread(() -> pump(up, client), "xray-relay-down");
            back.setDaemon(true);
            back.start();
            pump(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(client);
            close(upstream);
        }
    }

    private static byte[] reply(int status) {
        return new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0};
    }

    /** Copies from to to until end of stream, then half-closes to. */
    private void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        if (socket == null) {
            return;
        }
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
