/*
 * Tests the SOCKS5 client in TunnelHelper that the tunnel probe uses. Most tests start a core
 * through RenreNo.runXray with a socks inbound whose vless outbound points at a local ProbeServer,
 * then check what socksConnect returns and that an HTTP GET through the opened connection comes
 * back as 204. One test has socksConnect talk to a scripted peer instead, so the exact bytes of
 * each CONNECT request can be checked.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.tunnel.TunnelHelper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renreNo.RenreNo;

/** The SOCKS5 client the tunnel probe rests on, against the core stand-in's inbound relaying to a node server. */
@RunWith(RobolectricTestRunner.class)
public class TunnelProbeRulesTest {
    /**
     * Node server behind the core's outbound; set by startCore, and closed early by the refusal
     * test.
     */
    private ProbeServer node;

    /**
     * Runs after every test, failed ones included, so each test's startCore begins with no core
     * running and no node left listening.
     */
    @After
    public void tearDown() {
        RenreNo.stopXray("{}");
        if (node != null) {
            node.close();
        }
    }

    /**
     * Takes a free port by binding port 0 and closing it, then gives that number to the inbound;
     * with auth the inbound accepts only user "u" with password "p", and without auth it has no
     * accounts.
     */
    private int startCore(boolean auth) throws Exception {
        node = ProbeServer.start(0);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JSONObject settings = new JSONObject();
        if (auth) {
            settings.put("accounts", new JSONArray().put(new JSONObject().put("user", "u").put("pass", "p")));
        }
        JSONObject config = new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("tag", "socks-in").put("protocol", "socks")
                        .put("listen", "127.0.0.1").put("port", port).put("settings", settings)))
                .put("outbounds", new JSONArray().put(new JSONObject().put("protocol", "vless").put("settings",
                        new JSONObject().put("address", "127.0.0.1").put("port", node.port()))));
        // The config goes in as a string under xrayJson; a reply whose success is false fails the
        // test and shows the reply as the message.
        String answer = RenreNo.runXray(new JSONObject().put("xrayJson", config.toString()).toString());
        assertTrue(answer, new JSONObject(answer).getBoolean("success"));
        return port;
    }

    /**
     * The 2 s connect limit and 3 s read limit make a stalled peer fail the test rather than hang
     * it.
     */
    private static Socket open(int port) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
        socket.setSoTimeout(3000);
        return socket;
    }

    /**
     * Reads exactly 12 bytes because "HTTP/1.1 204" is 12 ASCII characters, so only the status
     * line's start is compared.
     */
    private static String get(Socket socket) throws Exception {
        TunnelHelper.writeHttpGet(socket.getOutputStream(), "cp.example", "/generate_204");
        InputStream in = socket.getInputStream();
        byte[] head = new byte[12];
        assertTrue(TunnelHelper.readFully(in, head));
        return new String(head, StandardCharsets.US_ASCII);
    }

    @Test
    public void socksConnectGreetsAuthenticatesAndSendsIpv4OrName() throws Exception {
        // A null from socksConnect means success; a failure comes back as a short code string.
        int port = startCore(true);
        // user/password method, IPv4 literal split into four bytes
        try (Socket socket = open(port)) {
            assertNull(TunnelHelper.socksConnect(socket, "probe.example", "127.0.0.1", 443, "u", "p"));
            assertEquals("HTTP/1.1 204", get(socket));
        }
        // no address literal: the host name is sent
        try (Socket socket = open(port)) {
            assertNull(TunnelHelper.socksConnect(socket, "probe.example", "", 80, "u", "p"));
            assertEquals("HTTP/1.1 204", get(socket));
        }
        try (Socket socket = open(port)) {
            // A wrong password passes the method negotiation and fails at the user/password step,
            // which gives socks_auth rather than socks_handshake.
            assertEquals("socks_auth", TunnelHelper.socksConnect(socket, "probe.example", "", 80, "u", "wrong"));
        }
        // without credentials only "no authentication" is offered, which this inbound refuses
        try (Socket socket = open(port)) {
            assertEquals("socks_handshake", TunnelHelper.socksConnect(socket, "probe.example", "", 80, "", ""));
        }
    }

    /** One SOCKS5 exchange without authentication; returns the CONNECT request it got (from VER). */
    private static byte[] exchange(String host, String ip, int port) throws Exception {
        // Backlog 1 on loopback: only the one client socket from this method connects.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The peer runs on its own daemon thread so socksConnect can block on its replies, and
            // a peer stuck in accept cannot keep the JVM alive.
            java.util.concurrent.FutureTask<byte[]> peer = new java.util.concurrent.FutureTask<>(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(3000);
                    java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                    byte[] greeting = new byte[3];
                    in.readFully(greeting);
                    // Empty credentials must produce a greeting of version 5 offering one method,
                    // 0 (no authentication).
                    assertEquals("[5, 1, 0]", java.util.Arrays.toString(greeting));
                    s.getOutputStream().write(new byte[] {5, 0});
                    byte[] head = new byte[4];
                    in.readFully(head);
                    java.io.ByteArrayOutputStream request = new java.io.ByteArrayOutputStream();
                    request.write(head);
                    // The fourth byte is the address type: 1 is followed by 4 address bytes and 4
                    // by 16, while 3 is followed by a length byte and then the name; the length
                    // byte is written back into request so the result matches the bytes on the
                    // wire.
                    int len = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
                    if (head[3] == 3) {
                        request.write(len);
                    }
                    // The two extra bytes are the port, high byte first.
                    byte[] rest = new byte[len + 2];
                    in.readFully(rest);
                    // A success reply with an all-zero IPv4 bound address and port, 10 bytes in
                    // all, so socksConnect can finish.
                    s.getOutputStream().write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    request.write(rest);
                    return request.toByteArray();
                }
            });
            Thread t = new Thread(peer);
            t.setDaemon(true);
            t.start();
            try (Socket socket = open(server.getLocalPort())) {
                assertNull(TunnelHelper.socksConnect(socket, host, ip, port, "", ""));
            }
            // The peer's result is awaited only after the client socket closes; the 5 s limit
            // keeps a lost peer from hanging the test.
            return peer.get(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    public void socksConnectSendsAnIpv4LiteralAsFourBytesAndAnythingElseAsTheName() throws Exception {
        // Port 443 is 0x01BB, so its two bytes are 1 and 0xBB, which a signed Java byte prints as
        // -69.
        assertEquals("[5, 1, 0, 1, 127, 0, 0, 1, 1, -69]",
                java.util.Arrays.toString(exchange("probe.example", "127.0.0.1", 443)));
        byte[] named = exchange("probe.example", "10.0.0.300", 80);
        assertEquals(3, named[3]);
        assertEquals("probe.example", new String(named, 5, named[4], StandardCharsets.US_ASCII));
        assertEquals(80, named[named.length - 1]);
    }

    @Test
    public void socksConnectReportsARefusedTarget() throws Exception {
        int port = startCore(false);
        // With the node gone, the inbound accepts the SOCKS greeting but its outbound cannot reach
        // the target, so the CONNECT reply reports a refusal.
        node.close();
        try (Socket socket = open(port)) {
            assertEquals("socks_refused", TunnelHelper.socksConnect(socket, "probe.example", "", 80, "", ""));
        }
    }
}
