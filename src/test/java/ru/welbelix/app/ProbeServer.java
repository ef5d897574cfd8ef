/*
 * Runs one loopback TCP server per requested port; each answers a connection whose first read
 * begins with "GET " with an HTTP 204 and then closes it, and closes any other connection without
 * a reply. start and stop keep the static RUNNING map, and both lock the class, so there is at
 * most one entry per port. Each server accepts on its own daemon thread and serves every client on
 * a further daemon thread, counting answered GETs in requests.
 */
package ru.welbelix.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A node's server on this machine: the core stand-in relays every CONNECT to it, so the tunnel probe's plain HTTP
 * request (GET /generate_204) gets "204 No Content" here. Anything else (a TLS hello) is closed.
 */
public final class ProbeServer implements AutoCloseable {
    /**
     * Keyed by the port passed to start, not the bound one: start(0) binds a free port but is
     * stored under 0, and port() gives the real number.
     */
    private static final Map<Integer, ProbeServer> RUNNING = new HashMap<>();

    private final ServerSocket socket;
    public volatile int requests;

    private ProbeServer(int port) throws IOException {
        socket = new ServerSocket();
        // Lets a port that stop has just closed be bound again at once.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "probe-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized ProbeServer start(int port) throws IOException {
        // Closing any server already on this port first keeps the bind below from failing on a
        // port this class still holds.
        stop(port);
        ProbeServer server = new ProbeServer(port);
        RUNNING.put(port, server);
        return server;
    }

    public static synchronized void stop(int port) {
        ProbeServer server = RUNNING.remove(port);
        if (server != null) {
            server.close();
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        // close() makes the blocked accept throw, which ends this loop and its thread.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "probe-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            // A client that never sends a byte is dropped after 5000 ms through the caught
            // timeout.
            c.setSoTimeout(5000);
            InputStream in = c.getInputStream();
            byte[] buf = new byte[4096];
            // Only one read is made: the request line must arrive in it, and n > 4 needs at least
            // one byte past "GET ".
            int n = in.read(buf);
            if (n > 4 && new String(buf, 0, 4, StandardCharsets.US_ASCII).equals("GET ")) {
                requests++;
                OutputStream out = c.getOutputStream();
                out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
