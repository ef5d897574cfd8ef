/*
 * Drives the VPN method channel through AppHost the way Dart would, and uses VpnHost "system"
 * lines to script what Android and the network do. After each step it checks the results on the
 * service, the shadow TUN builder, the native bridge and the core. setUp clears static journal
 * state and starts a ProbeServer that plays the node; tearDown stops the core and bridge and
 * resets the static state that would otherwise carry over between tests in one JVM. The helpers
 * work together: config builds node lists aimed at given ports, awaitStage pumps until
 * TunnelStateHolder reaches a stage, and events drains the outbox.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.tunnel.ConnectionStatus;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.TunnelSupervisor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import messaging.DartReply;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welbelix.app.core.TunNative;
import ru.welbelix.app.vpn.WelbelixVpnService;

/** The VPN channel (welbelix/vpn) and its event stream, called as Dart would, with the service they drive. */
@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    /**
     * All calls go to this channel; the events come on the same name plus "/events", which is the
     * channel that events() filters for.
     */
    private static final String VPN = "welbelix/vpn";
    private AppHost host;
    private ProbeServer server;

    @Before
    public void setUp() throws Exception {
        // per-process state: a new process starts without it
        app.tunnel.ServiceJournal.appContext = null;
        app.tunnel.ServiceJournal.shippedAtMs = -1;
        app.tunnel.ServiceJournal.writer = null;
        app.tunnel.ServiceJournal.logSize = 0;
        host = new AppHost();
        host.activity();
        // The baseline is a validated wifi network with consent already given, so "prepare"
        // answers "granted" at once unless a test switches consent to "ask".
        system("network wifi");
        system("consent given");
        // Port 0 lets the server pick a free port; tests read the real one back through
        // server.port().
        server = ProbeServer.start(0);
    }

    @After
    public void tearDown() {
        server.close();
        // The refuse flag is static, so it is reset here and the next test's establish call gets a
        // TUN descriptor again.
        ShadowVpnBuilder.refuse = false;
        // The core, the native bridge, the service instance and the tunnel status are all static,
        // so each test stops and clears them to keep one test's tunnel from reaching the next.
        renreNo.RenreNo.stopXray("{}");
        TunNative.INSTANCE.nativeStop();
        WelbelixVpnService.instance = null;
        TunnelStateHolder.status = TunnelStatus.IDLE;
    }

    private void system(String line) throws Exception {
        // VpnHost.command returns false for a line it does not recognise, so this assertion makes
        // a mistyped script line fail the test instead of doing nothing.
        assertTrue(VpnHost.command(host, "system " + line));
    }

    private DartReply call(String method, Object args) {
        return host.call(VPN, method, args);
    }

    private Map<String, Object> config(int... ports) throws Exception {
        List<Object> nodes = new ArrayList<>();
        for (int i = 0; i < ports.length; i++) {
            JSONObject core = new JSONObject()
                    .put("inbounds", new JSONArray()
                            .put(new JSONObject().put("tag", "socks-in").put("protocol", "socks").put("listen", "127.0.0.1")
                                    .put("settings", new JSONObject().put("auth", "password")
                                            .put("accounts", new JSONArray().put(new JSONObject().put("user", "u").put("pass", "p")))))
                            .put(new JSONObject().put("tag", "http-in").put("protocol", "http").put("listen", "127.0.0.1")))
                    .put("outbounds", new JSONArray().put(new JSONObject().put("tag", "proxy").put("protocol", "vless")
                            .put("settings", new JSONObject().put("vnext", new JSONArray()
                                    .put(new JSONObject().put("address", "127.0.0.1").put("port", ports[i]))))));
            Map<String, Object> node = new HashMap<>();
            node.put("tag", "n" + i);
            node.put("coreConfig", core.toString());
            nodes.add(node);
        }
        Map<String, Object> config = new HashMap<>();
        config.put("nodes", nodes);
        config.put("ipv4", "172.19.0.1");
        config.put("dns", "172.19.0.2");
        Map<String, Object> args = new HashMap<>();
        args.put("config", config);
        return args;
    }

    /** Pumps until the status stage is reached (at most timeoutMs of real time). */
    private boolean awaitStage(ConnectionStatus stage, long timeoutMs) {
        // The timeout runs on wall-clock time, not the Robolectric clock, and each loop pumps 50
        // ms of work.
        long end = System.currentTimeMillis() + timeoutMs;
        while (TunnelStateHolder.status.stage != stage && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        // The stage is checked again after the loop, so a stage reached on the last pump still
        // counts.
        return TunnelStateHolder.status.stage == stage;
    }

    private List<Map<String, Object>> events() {
        List<Map<String, Object>> events = new ArrayList<>();
        // Draining empties the outbox, so each call returns only the events since the previous
        // call; tests call events() and discard the result to skip everything before that point.
        for (Map<String, Object> entry : host.messenger().drainOutbox()) {
            if ("welbelix/vpn/events".equals(entry.get("channel"))) {
                events.add((Map<String, Object>) entry.get("event"));
            }
        }
        return events;
    }

    private List<String> stages(List<Map<String, Object>> events) {
        List<String> stages = new ArrayList<>();
        for (Map<String, Object> event : events) {
            // Only "state" events are kept, and a stage equal to the one just before it is
            // dropped. So connecting, connecting, connected becomes connecting, connected, but a
            // stage that comes back later stays in the list.
            if ("state".equals(event.get("event")) && (stages.isEmpty() || !stages.get(stages.size() - 1).equals(event.get("stage")))) {
                stages.add((String) event.get("stage"));
            }
        }
        return stages;
    }

    private SharedPreferences prefs() {
        // This is the preferences file the tunnel code writes; tests read consentGranted, desired,
        // config and journalShippedAtMs from it.
        return host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
    }

    private void connect() throws Exception {
        // "start" answers true at once while the connection finishes asynchronously, hence the
        // wait of up to 8 seconds for CONNECTED.
        assertEquals(Boolean.TRUE, call("start", config(server.port())).result);
        assertTrue("connected", awaitStage(ConnectionStatus.CONNECTED, 8000));
    }

    /** The tunnel notification's text as posted (id 1001). */
    private String notificationText() {
        android.app.NotificationManager nm = host.app.getSystemService(android.app.NotificationManager.class);
        for (android.service.notification.StatusBarNotification posted : nm.getActiveNotifications()) {
            if (posted.getId() == 1001) {
                // String.valueOf turns missing text into the string "null", so a return value of
                // null means no notification with id 1001 was found.
                return String.valueOf(posted.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    private WelbelixVpnService service() {
        // This is null once the service has been destroyed, which the assertNull checks rely on.
        return (WelbelixVpnService) host.service(WelbelixVpnService.class);
    }

    @Test
    public void prepareAnswersEachConsentOutcome() throws Exception {
        assertEquals("granted", call("prepare", null).result);

        system("consent ask");
        // invokeFromDart returns a reply that is filled in later; the pump lets the consent
        // request go out before host.result answers it.
        DartReply ok = host.messenger().invokeFromDart(VPN, "prepare", null);
        host.pump(800);
        // Delivers the activity result for request code 37121 as accepted, which should turn the
        // pending reply into "granted" and store consentGranted.
        host.result(37121, true, null);
        assertEquals("granted", ok.result);
        assertTrue(prefs().getBoolean("consentGranted", false));

        DartReply cancel = host.messenger().invokeFromDart(VPN, "prepare", null);
        host.pump(800);
        host.result(37121, false, null);
        assertEquals("denied", cancel.result);
        assertFalse(prefs().getBoolean("consentGranted", false));

        // With another app's lockdown on, a refused consent is reported as always_on_foreign
        // rather than denied, with no pump needed first.
        system("lockdown on");
        DartReply foreign = host.messenger().invokeFromDart(VPN, "prepare", null);
        host.result(37121, false, null);
        assertEquals("always_on_foreign", foreign.result);
        system("lockdown off");

        DartReply aborted = host.messenger().invokeFromDart(VPN, "prepare", null);
        // Destroying the activity while consent is pending answers the waiting reply with
        // "aborted".
        system("activity destroy");
        assertEquals("aborted", aborted.result);
    }

    @Test
    public void startConnectsThroughTheNodeAndStopTearsAllDown() throws Exception {
        connect();
        List<Map<String, Object>> events = events();
        // The comparison starts at the first "connecting", so stages emitted before start do not
        // matter. "connecting" appears twice because stages() only merges adjacent repeats.
        assertEquals(Arrays.asList("connecting", "preparing", "connecting", "connected"), stages(events).subList(stages(events).indexOf("connecting"), stages(events).size()));
        assertTrue(events.stream().anyMatch(e -> "coreLog".equals(e.get("event")) && ((String) e.get("line")).contains("core up")));
        assertTrue("probe reached the node", server.requests > 0);
        WelbelixVpnService service = service();
        assertNotNull(org.robolectric.Shadows.shadowOf(service).getLastForegroundNotification());
        assertFalse(ShadowVpnBuilder.isClosed(ShadowVpnBuilder.last));
        assertTrue(TunNative.INSTANCE.nativeIsRunning());

        Map<String, Object> state = (Map<String, Object>) call("state", null).result;
        assertEquals("connected", state.get("stage"));
        // proxyUser comes from the socks account "u" that config() puts in each node.
        assertEquals("u", state.get("proxyUser"));
        assertEquals("connected", ((Map<String, Object>) call("stats", null).result).get("stage"));
        Map<String, Object> caps = (Map<String, Object>) call("capabilities", null).result;
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(caps.get("service"), caps.get("core"), caps.get("tun")));

        assertEquals(Boolean.TRUE, call("stop", null).result);
        assertTrue(awaitStage(ConnectionStatus.DISCONNECTED, 5000));
        host.pump(200);
        List<String> after = stages(events());
        // connect() already drained the earlier events, so only the stop sequence is left here.
        assertEquals(Arrays.asList("stopping", "idle"), after);
        assertTrue(ShadowVpnBuilder.isClosed(ShadowVpnBuilder.last));
        assertFalse(TunNative.INSTANCE.nativeIsRunning());
        // The core's state is read as JSON text and checked by substring.
        assertTrue(renreNo.RenreNo.getXrayState("{}").contains("\"running\":false"));
        assertNull("service destroyed", service());
        assertTrue(org.robolectric.Shadows.shadowOf(service).isForegroundStopped());
        Map<String, Object> stop = (Map<String, Object>) call("lastStop", null).result;
        // A user stop is recorded with code disconnect, message user and desired false.
        assertEquals("disconnect", stop.get("code"));
        assertEquals("user", stop.get("message"));
        assertEquals(Boolean.FALSE, stop.get("desired"));
    }

    @Test
    public void adoptTakesNewNodesWhileConnectedOnly() throws Exception {
        // "adopt" is refused while not connected, and also refused for an empty node list while
        // connected.
        assertEquals(Boolean.FALSE, call("adopt", config(server.port())).result);
        connect();
        assertEquals(Boolean.FALSE, call("adopt", new HashMap<>(Map.of("config", Map.of("nodes", List.of())))).result);
        // The establish count is saved so the check below proves that adopting two nodes swapped
        // the config without building a new TUN.
        int established = ShadowVpnBuilder.established;
        assertEquals(Boolean.TRUE, call("adopt", config(server.port(), server.port() + 1)).result);
        host.pump(300);
        assertEquals(2, service().controller.config.nodes.size());
        assertEquals(ConnectionStatus.CONNECTED, TunnelStateHolder.status.stage);
        assertEquals("no TUN rebuild", established, ShadowVpnBuilder.established);
    }

    @Test
    public void harmlessMistakesAnswerWithoutHarm() throws Exception {
        // With the preferences cleared there is no stored config, so "start" without arguments
        // still answers true but ends in failed/no_config without leaving a service.
        prefs().edit().clear().commit();
        assertEquals(Boolean.TRUE, call("start", null).result);
        host.pump(300);
        Map<String, Object> state = (Map<String, Object>) call("state", null).result;
        assertEquals("failed", state.get("stage"));
        assertEquals("no_config", state.get("detail"));
        assertNull(service());
        assertEquals("notImplemented", call("noSuchMethod", null).kind);
    }

    @Test
    public void shareLinksAnswersOneEntryPerLink() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // The three links are a vless link, an empty string and a plain http URL; each gets one
        // entry, in order.
        args.put("links", Arrays.asList("vless://5f0c1b2e-0000-4000-8000-000000000001@127.0.0.1:443?type=tcp#a",
                "", "http://example.org/"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) call("shareLinks", args).result;
        assertEquals(3, entries.size());
        assertNotNull(entries.get(0).get("outbound"));
        assertNull(entries.get(0).get("code"));
        // An empty link gets the parse code, while the http URL gets some other code and no
        // outbound.
        assertEquals("core_cfg_parse", entries.get(1).get("code"));
        assertNull(entries.get(2).get("outbound"));
        assertNotNull(entries.get(2).get("code"));

        // a call the handler cannot take (links as bare text) still gets an answer
        DartReply broken = call("shareLinks", "vless://x");
        // A malformed argument comes back as an error reply with the code vpn_error instead of no
        // answer.
        assertEquals("error", broken.kind);
        assertEquals("vpn_error", broken.errorCode);
    }

    @Test
    public void journalAndStoreMethods() throws Exception {
        connect();
        host.pump(100);
        // The mark is taken between two pumps while connected, so the stop's journal lines come
        // after it and some earlier lines come before it.
        long mid = System.currentTimeMillis();
        host.pump(100);
        call("stop", null);
        awaitStage(ConnectionStatus.DISCONNECTED, 5000);
        host.pump(200);
        // the UI comes back: Dart listens again and catches up on what it did not get live
        system("activity destroy");
        host.launch(null);
        List<?> all = (List<?>) ((Map<String, Object>) call("journalCatchUp", null).result).get("lines");
        assertFalse(all.isEmpty());

        // A mark an hour in the future is not stored, so the preference keeps its default.
        call("journalShipped", Map.of("atMs", System.currentTimeMillis() + 3_600_000L));
        assertEquals("an hour ahead is refused", 0L, prefs().getLong("journalShippedAtMs", 0L));
        call("journalShipped", Map.of("atMs", mid));
        assertEquals(mid, prefs().getLong("journalShippedAtMs", 0L));
        // A mark older than the stored one is refused, so the shipped mark only moves forward.
        call("journalShipped", Map.of("atMs", mid - 60_000L));
        assertEquals("an older mark is refused", mid, prefs().getLong("journalShippedAtMs", 0L));
        List<?> since = (List<?>) ((Map<String, Object>) call("journalCatchUp", null).result).get("lines");
        assertFalse(since.isEmpty());
        assertTrue("only lines after the mark", since.size() < all.size());
        // The newest line appears in both lists, since catch-up after the mark still includes
        // everything after it.
        assertEquals(all.get(all.size() - 1), since.get(since.size() - 1));

        assertTrue(call("processExit", null).result instanceof List);

        assertNotNull(prefs().getString("config", null));
        // forgetConfig removes the stored config and also clears desired.
        assertEquals(Boolean.TRUE, call("forgetConfig", null).result);
        assertNull(prefs().getString("config", null));
        assertFalse(prefs().getBoolean("desired", true));
    }

    @Test
    public void serviceCommandsReconnectRestoreAndStop() throws Exception {
        connect();
        events();
        // The reason travels as a string extra on the RECONNECT intent; the events drained just
        // before make the "connecting" check below refer to this reconnect only.
        system("service ru.welbelix.app.vpn.RECONNECT {\"reason\":\"user_switch\"}");
        host.pump(300);
        assertTrue(awaitStage(ConnectionStatus.CONNECTED, 8000));
        assertTrue(stages(events()).contains("connecting"));

        // the notification's disconnect action
        system("notification disconnect");
        assertTrue(awaitStage(ConnectionStatus.DISCONNECTED, 5000));
        host.pump(200);
        assertEquals("notification", ((Map<String, Object>) call("lastStop", null).result).get("message"));
        assertNull(service());

        // a sticky restart with the stored config and desired restores the tunnel
        prefs().edit().putBoolean("desired", true).commit();
        system("service sticky");
        assertTrue(awaitStage(ConnectionStatus.CONNECTED, 8000));

        // revoked: failed with vpn_revoked, consent no longer stored
        system("revoke");
        assertTrue(awaitStage(ConnectionStatus.ERROR, 5000));
        assertEquals("vpn_revoked", TunnelStateHolder.status.code);
        host.pump(100);
        app.tunnel.TunnelConfig texts = new app.tunnel.TunnelConfig();
        // The revoked text must differ from the generic error text, or the notification check
        // below could not tell the two apart.
        assertTrue(!texts.text("revoked").equals(texts.text("error")));
        assertEquals(texts.text("revoked"), notificationText());
        assertFalse(prefs().getBoolean("consentGranted", true));
        assertFalse(prefs().getBoolean("desired", true));
        assertTrue(ShadowVpnBuilder.isClosed(ShadowVpnBuilder.last));
    }

    @Test
    public void alwaysOnStartRestoresWithoutDesired() throws Exception {
        connect();
        call("stop", null);
        awaitStage(ConnectionStatus.DISCONNECTED, 5000);
        host.pump(200);
        assertFalse(prefs().getBoolean("desired", true));
        // A start with the VpnService action restores the tunnel even though the user stop left
        // desired false.
        system("service android.net.VpnService");
        assertTrue(awaitStage(ConnectionStatus.CONNECTED, 8000));
    }

    @Test
    public void networkChangeWhileConnectedVerifiesAgain() throws Exception {
        connect();
        int before = server.requests;
        system("network cell");
        // Advancing the main looper 2.5 s lets the delayed work after the network change run; the
        // loop then waits on real time for a new request at the server.
        system("clock 2500");
        long end = System.currentTimeMillis() + 5000;
        while (server.requests == before && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        assertTrue("probe again", server.requests > before);
        assertEquals(ConnectionStatus.CONNECTED, TunnelStateHolder.status.stage);
    }

    @Test
    public void lostNodeFailsHealthAndReconnectsWithBackoff() throws Exception {
        connect();
        // Closing the server makes the node unreachable; the 36-second clock jump lets health
        // checks fail and start auto reconnects.
        server.close();
        events();
        system("clock 36000");
        // the clock jump may run the first retry too: the first auto reconnect's delay is read from its log line
        long end = System.currentTimeMillis() + 8000;
        List<Object> delays = new ArrayList<>();
        List<String> coreLines = new ArrayList<>();
        while (delays.isEmpty() && System.currentTimeMillis() < end) {
            host.pump(50);
            for (Map<String, Object> e : events()) {
                // Events that are not coreLog are mapped to an empty string, so the contains
                // checks simply fail for them.
                String line = "coreLog".equals(e.get("event")) ? (String) e.get("line") : "";
                if (line.contains("auto reconnect in ")) {
                    delays.add(line);
                }
                if (line.contains("core code=core_net_refused: ")) {
                    coreLines.add(line);
                }
            }
        }
        assertEquals(ConnectionStatus.CONNECTING, TunnelStateHolder.status.stage);
        // The first auto reconnect waits 2000 ms.
        assertTrue(String.valueOf(delays), ((String) delays.get(0)).contains("auto reconnect in 2000ms"));
        // the running core wrote its start and each failed relay to its error log; flushLogs classified the relays
        assertTrue(String.valueOf(coreLines), coreLines.stream().anyMatch(line -> line.contains("[Warning] failed to dial 127.0.0.1:")));
        List<String> tail = (List<String>) call("coreLogTail", null).result;
        // The first tail line must look like a timestamped core start line, and another line must
        // show a failed dial to the closed server's port.
        assertTrue(tail.toString(), tail.get(0).matches("\\d{4}-\\d{2}-\\d{2} [\\d:]{8} xray: \\[Warning\\] core: Xray \\S+ started"));
        assertTrue(tail.toString(), tail.stream().anyMatch(line -> line.contains("xray: [Warning] failed to dial 127.0.0.1:" + server.port())));
    }

    /** The backoff and storm rule, driven directly on the supervisor's thread (no real minutes). */
    @Test
    public void backoffGrowsToThirtySecondsAndTheNinthLossStopsAsAStorm() throws Exception {
        connect();
        system("network wifi unvalidated");
        TunnelSupervisor supervisor = service().controller;
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // directOk and its time are refreshed before each of the nine calls, so every
            // autoReconnect sees a freshly recorded value.
            TunnelHelper.directOk = Boolean.TRUE;
            TunnelHelper.directOkAtMs = SystemClock.elapsedRealtime();
            CountDownLatch done = new CountDownLatch(1);
            // autoReconnect runs on the supervisor's own handler, and the latch makes the test
            // read retryInMs only after that call has finished.
            supervisor.handler.post(() -> {
                supervisor.autoReconnect("health_fail", "test");
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
            delays.add(TunnelStateHolder.status.retryInMs);
        }
        // Delays double from 2000 ms, reach 15000 ms instead of 16000 ms, then stay at 30000 ms.
        // The ninth call's retryInMs is not checked, because that call ends the sequence as ERROR.
        assertEquals(Arrays.asList(2000L, 4000L, 8000L, 15000L, 30000L, 30000L, 30000L, 30000L), delays.subList(0, 8));
        assertEquals(ConnectionStatus.ERROR, TunnelStateHolder.status.stage);
        assertEquals("reconnect_storm_stopped", TunnelStateHolder.status.code);
        host.pump(100);
        assertEquals(new app.tunnel.TunnelConfig().text("storm"), notificationText());
        // Stopping as a storm also clears desired.
        assertFalse(prefs().getBoolean("desired", true));
    }

    @Test
    public void processExitReportsEachExitOnceWithItsMemory() throws Exception {
        android.app.ActivityManager am = host.app.getSystemService(android.app.ActivityManager.class);
        // Adds one recorded exit for this package: pid 4242, low memory, pss 123456, one second
        // ago.
        org.robolectric.Shadows.shadowOf(am).addApplicationExitInfo(
                org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(host.app.getPackageName()).setPid(4242)
                        .setReason(android.app.ApplicationExitInfo.REASON_LOW_MEMORY)
                        .setPss(123456L).setRss(234567L).setTimestamp(System.currentTimeMillis() - 1000L).build());
        events();
        List<Map<String, Object>> exits = (List<Map<String, Object>>) call("processExit", null).result;
        assertEquals(1, exits.size());
        // The exit's pss value is passed through unchanged as pssKb.
        assertEquals(123456L, ((Number) exits.get(0).get("pssKb")).longValue());
        host.pump(50);
        assertTrue("the exit's log line carries its memory", events().stream()
                .anyMatch(e -> "coreLog".equals(e.get("event")) && ((String) e.get("line")).contains("pss_kb=123456")));
        // A second call returns an empty list, so each exit is reported only once.
        assertTrue("each exit once", ((List<?>) call("processExit", null).result).isEmpty());
    }
}
