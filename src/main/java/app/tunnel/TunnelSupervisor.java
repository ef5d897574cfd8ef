/*
 * Keeps a VPN tunnel up. It raises the TUN interface, then walks the configured nodes, starting an
 * engine on each and probing through the engine's local SOCKS port until one carries traffic. It
 * then watches the live connection with periodic health probes, a traffic-stall sampler and a
 * re-verify after network changes. All scheduled work is posted on one private handler thread and
 * grouped by token objects, so teardown can cancel a whole group at once; the running flag and the
 * generation counter let long cycles and probes notice they have been overtaken. Failures flow
 * into retryAfterFail or autoReconnect, which back off along RETRY_DELAYS_S and hand over to
 * stopStorm after eight counted cycles, and every status change is published through publishState.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.welbelix.app.core.CoreEngineFactory;
import ru.welbelix.app.core.TunNative;
import ru.welbelix.app.vpn.WelbelixVpnService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class TunnelSupervisor {
    /**
     * Tokens group the callbacks that postDelayed registers, so cancelScheduled can drop one group
     * without disturbing another: connectToken holds the next connect or retry, healthToken the
     * health check, networkToken the network re-verify and stallToken the stall sampler.
     */
    public static final Object connectToken = new Object();
    public static final Object healthToken = new Object();
    public static final Object networkToken = new Object();
    public static final Object reconnectToken = new Object();
    public static final Object stallToken = new Object();

    /**
     * startConnect checks the code returned by establishTun against this set. A match ends the
     * session through fail instead of scheduling a retry.
     */
    public static final Set NO_RETRY_REASONS = SetsKt.setOf(new String[]{"always_on_foreign", "consent_required"});

    /**
     * Backoff steps in seconds, indexed by backoffIndex and clamped to the last entry. Step 0
     * waits 2 s, step 3 waits 15 s, and step 7 still waits 30 s. onConnected resets the index to
     * 0.
     */
    public static final int[] RETRY_DELAYS_S = {2, 4, 8, 15, 30};
    public static final int[] PROBE_DELAYS_S = {2, 5, 15, 60};

    /**
     * Set only by stopStorm and cleared by onConnected. It marks a session that ended because the
     * reconnect limit was reached.
     */
    public boolean storming;
    /**
     * Counts nodes started since autoReconnect last reset it. startConnect adds one per node, and
     * publishState reports the value as attemptsOnNodes.
     */
    public int nodeAttempts;
    public TunnelNode currentNode;
    /**
     * Records the lost node, cause and loss time. It is filled only when empty, so the earliest
     * loss wins. onConnected logs it as a node switch and clears it; teardown and supervise clear
     * it too.
     */
    public PendingSwitch pendingFailure;
    public long firstFailAt;
    public long netFailSince;
    /**
     * elapsedRealtime at which the next health check is due. healthCheck compares it with the real
     * clock to tell that the device slept past it.
     */
    public long healthDeadline;
    public boolean silentSuspected;
    /**
     * Descriptor of the TUN interface. It is set when establishTun succeeds and zeroed by
     * teardown, and startConnect treats any value at or below zero as a closed adapter.
     */
    public int tunFd;
    public TunnelConfig config;
    public app.core.XrayController engine;
    /**
     * True from a successful establishTun until teardown closes the interface, so later connect
     * cycles reuse the same TUN instead of establishing it again.
     */
    public boolean tunUp;
    /**
     * Position in config.nodes where the next cycle starts its rotation. startConnect wraps it
     * into range with floorMod, autoReconnect moves it one step on, and an exhausted cycle puts it
     * back at the value it started from.
     */
    public int nodeIndex;
    /**
     * Volatile so that reads from other threads see the latest value. When it is false,
     * cycleSuperseded and healthSuperseded report every cycle as overtaken.
     */
    public volatile boolean running;
    public int attemptCount;
    /**
     * Counted reconnect cycles since the last verified connection. Reaching 8 in retryAfterFail or
     * autoReconnect ends the session through stopStorm. Cycles while the uplink is missing or
     * unproven are not added.
     */
    public int autoCycles;
    /**
     * Consecutive failed health probes. It is cleared by a successful probe, by reaching the
     * failure limit, and by a successful network verify.
     */
    public int healthFails;
    /**
     * Counter totals seen at the previous health check, used to print how many bytes moved between
     * checks. onConnected takes the baseline from the engine stats, or 0.
     */
    public long lastRxTotal;
    public long lastTxTotal;
    /**
     * Set by stallCheck just before it forces a health check. That check consumes it to tighten
     * its failure limit and to mark the loss as a silent tunnel.
     */
    public boolean stallSeen;
    /**
     * Uptime of the last stall-triggered check. A new stall trigger must wait 30 s after it.
     */
    public long lastStallCheck;
    public long lastHealthAt;
    public int netVerifyCount;
    /**
     * Next index into RETRY_DELAYS_S. Each scheduled retry increases it by one, and onConnected
     * sets it back to 0.
     */
    public int backoffIndex;
    public int netChanges;
    /**
     * elapsedRealtime of the last verified connection or verified network change. The up_s values
     * in health logs are measured from it.
     */
    public long connectedSince;
    public final WelbelixVpnService service;
    public final HandlerThread worker;
    public final Handler handler;
    /**
     * Compared with a value captured at the start of a cycle or probe. Work continues only while
     * the counter still equals that value and running is true.
     */
    public final AtomicInteger generation;
    public ConnectionStatus state;
    public long stateSince;
    public final StallTracker stall;
    /**
     * Supplies the wake lock held around probes. runProbe casts its value to a WakeLock and copes
     * with null.
     */
    public final d4.LazyValue wakeLocks;
    /**
     * Shared through synchronized blocks. It holds the offline waiting state of startConnect and
     * the throttle for health ok log lines, both measured against its own clock.
     */
    public final UplinkTracker uplink;

    public TunnelSupervisor(WelbelixVpnService service) {
        this.service = service;
        // The thread must be started before getLooper is called, because getLooper returns a
        // looper only for a live thread. Every Handler post from this class then runs serially on
        // that thread.
        HandlerThread thread = new HandlerThread("tunnel-vpn");
        thread.start();
        worker = thread;
        handler = new Handler(worker.getLooper());
        generation = new AtomicInteger(0);
        state = ConnectionStatus.DISCONNECTED;
        stateSince = System.currentTimeMillis();
        stall = new StallTracker();
        wakeLocks = new d4.LazyValue(new TunnelCommand(this, 10));
        uplink = new UplinkTracker(new app.core.SupplierFunction(9));
    }

    /**
     * True once the session stops or the generation counter moves away from the value the caller
     * captured. startConnect checks it after each blocking step; when it is true, the cycle is
     * abandoned and any engine it started is stopped.
     */
    public static final boolean cycleSuperseded(TunnelSupervisor supervisor, int gen) {
        return !supervisor.running || supervisor.generation.get() != gen;
    }

    /**
     * Renders a nullable Boolean for log lines: TRUE as 1, FALSE as 0 and null as ?. This keeps an
     * unknown liveness distinguishable from a dead one.
     */
    public static String boolFlag(Boolean value) {
        if (Intrinsics.areEqual(value, Boolean.TRUE)) {
            return "1";
        }
        if (Intrinsics.areEqual(value, Boolean.FALSE)) {
            return "0";
        }
        return "?";
    }

    /**
     * Same test as cycleSuperseded. healthCheck uses it after each probe so that a check which
     * outlived a stop or a newer cycle discards its result.
     */
    public static final boolean healthSuperseded(TunnelSupervisor supervisor, int gen) {
        return !supervisor.running || supervisor.generation.get() != gen;
    }

    /**
     * Records the new status and builds a TunnelStatus snapshot from it, the current node, the
     * attempt counters and the engine stats. The snapshot goes to TunnelStateHolder, to the
     * process state summary on Android 11 and later, and to the foreground notification. Arguments
     * whose bit is set in defaults are replaced before use, so callers pass placeholders for them.
     */
    public static void publishState(TunnelSupervisor supervisor, ConnectionStatus status, VpnStage stage, String code,
            String message, TunnelNode node, long retryInMs, int defaults) {
        // defaults: bit flags of the arguments that take their default values
        VpnStage effectiveStage = (defaults & 2) != 0 ? VpnStage.NONE : stage;
        // Worked mask: 208 is 0x80|0x40|0x10, so the node becomes null, the engine name becomes
        // empty and terminal becomes false, while the given stage, message and retry delay are
        // kept. Mask 248 also sets 0x20 and 8, which turns the retry into -1 and the message into
        // an empty string.
        String net = "";
        String effectiveMessage = (defaults & 8) != 0 ? "" : message;
        TunnelNode effectiveNode;
        if ((defaults & 0x10) != 0) {
            effectiveNode = null;
        } else {
            effectiveNode = node;
        }
        long noUptime = -1L;
        long effectiveRetry = (defaults & 0x20) != 0 ? -1L : retryInMs;
        // Of the masks passed in this class, only 178 leaves bit 0x40 clear. That makes the report
        // from stopStorm the only snapshot published as terminal.
        boolean terminal = (defaults & 0x40) == 0;
        String engineName = (defaults & 0x80) != 0 ? "" : "xray+hev";
        // stateSince moves only on a real status change, so a run of CONNECTING updates keeps the
        // time the connecting phase began.
        if (status != supervisor.state) {
            supervisor.stateSince = System.currentTimeMillis();
        }
        supervisor.state = status;
        String tag;
        // A missing node or missing node fields become empty strings. An empty tag also keeps the
        // node= part out of the summary below.
        if (effectiveNode == null || (tag = effectiveNode.tag) == null) {
            tag = "";
        }
        String variant;
        if (effectiveNode == null || (variant = effectiveNode.variant) == null) {
            variant = "";
        }
        String lap;
        if (effectiveNode == null || (lap = effectiveNode.lap) == null) {
            lap = "";
        }
        int attempt = supervisor.attemptCount;
        long since = supervisor.stateSince;
        if (effectiveNode != null) {
            String nodeNet = effectiveNode.net;
            if (nodeNet != null) {
                net = nodeNet;
            }
        }
        int attemptsOnNodes = supervisor.nodeAttempts;
        TunnelStatus snapshot = new TunnelStatus(status, effectiveStage, code, effectiveMessage, tag, variant, lap,
                attempt, since, effectiveRetry, terminal, engineName, net, attemptsOnNodes);
        app.core.XrayController engine = supervisor.engine;
        TunnelStateHolder.setStatus(snapshot, engine != null ? engine.getStats() : null);
        WelbelixVpnService service = supervisor.service;
        // setProcessStateSummary exists from API 30. The bytes are stored with the process and
        // returned in its exit record, so the last line written describes what the tunnel was
        // doing when the process ended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (status == ConnectionStatus.CONNECTED) {
                // connectedAtMs keeps the moment of the first CONNECTED publish and is not moved
                // by later CONNECTED updates. Any other status zeroes it, so the summary stops
                // reporting uptime.
                if (ProcessExitTracker.connectedAtMs == 0L) {
                    ProcessExitTracker.connectedAtMs = SystemClock.elapsedRealtime();
                }
            } else {
                ProcessExitTracker.connectedAtMs = 0L;
            }
            // Example: a connection made 125400 ms ago gives up=125. When not connected, the value
            // stays -1 and the up= field is left out.
            long upSeconds = ProcessExitTracker.connectedAtMs != 0L
                    ? (SystemClock.elapsedRealtime() - ProcessExitTracker.connectedAtMs) / 1000L : noUptime;
            StringBuilder builder = new StringBuilder("stage=");
            builder.append(status.label());
            // Fields are appended only when they carry something, for example stage=<label>
            // code=retry node=a attempt=2. This keeps the summary short before the byte cut below.
            if (code.length() > 0) {
                builder.append(" code=");
                builder.append(code);
            }
            if (tag.length() > 0) {
                builder.append(" node=");
                builder.append(tag);
            }
            if (attempt > 0) {
                builder.append(" attempt=");
                builder.append(attempt);
            }
            if (upSeconds >= 0L) {
                builder.append(" up=");
                builder.append(upSeconds);
            }
            byte[] bytes = builder.toString().getBytes(v4.a_2.a);
            // the system keeps at most 128 bytes of the summary
            if (bytes.length > 128) {
                bytes = Arrays.copyOf(bytes, 128);
            }
            // The service lookup and the write are guarded separately. A failure here only skips
            // or logs the summary and does not stop the status publish or the notification.
            ActivityManager manager = null;
            try {
                manager = service.getApplicationContext().getSystemService(ActivityManager.class);
            } catch (Throwable ignored) {
            }
            if (manager != null) {
                try {
                    manager.setProcessStateSummary(bytes);
                } catch (Throwable t) {
                    VpnLog.logError("exit: записка не легла", t);
                }
            }
        }
        // The notification is refreshed only while the service runs in the foreground.
        if (service.foreground) {
            TunnelHelper.postNotification(service, snapshot, service.config);
        }
    }

    /**
     * Arms the next health check: 30 s when the device is interactive and 60 s otherwise,
     * including when the power service cannot be queried. The pending check is cancelled first.
     * healthDeadline records the due time on the elapsedRealtime clock so that healthCheck can
     * tell how late it ran.
     */
    public static void scheduleHealth(TunnelSupervisor supervisor) {
        boolean interactive = false;
        try {
            Object powerService = supervisor.appContext().getSystemService("power");
            interactive = ((PowerManager) powerService).isInteractive();
        } catch (Throwable ignored) {
        }
        long delayMs;
        if (interactive) {
            delayMs = 30000L;
        } else {
            delayMs = 60000L;
        }
        Object token = healthToken;
        supervisor.cancelScheduled(token);
        supervisor.healthDeadline = SystemClock.elapsedRealtime() + delayMs;
        supervisor.postDelayed(token, delayMs, new TunnelCommand(supervisor, 4));
    }

    /**
     * Swallows and logs any failure of engine.stop, so callers can always go on to clear the
     * engine field and finish their own cleanup.
     */
    public static void stopEngine(app.core.XrayController engine, String reason) {
        try {
            engine.stop(reason);
        } catch (Throwable t) {
            VpnLog.logError("engine stop failed", t);
        }
    }

    /**
     * Reconnects after a live connection was lost. It stops the current engine, advances nodeIndex
     * so the next cycle starts on the following node, and schedules the next connect under
     * connectToken after a backoff delay. Example: backoffIndex 1 gives RETRY_DELAYS_S[1] = 4 s
     * and leaves the index at 2. Reaching eight counted cycles ends the session through stopStorm
     * instead.
     */
    public final void autoReconnect(String reason, String message) {
        // The stall sampler is stopped first because it only serves a connected engine.
        // nodeAttempts restarts for the coming cycle.
        cancelScheduled(stallToken);
        nodeAttempts = 0;
        if (autoCycles >= 8) {
            stopStorm(reason);
            return;
        }
        // A cycle is counted only when the uplink looks usable, so time spent without a network
        // does not push the session toward the storm limit.
        if (cycleCounts()) {
            autoCycles++;
        } else {
            VpnLog.log("auto reconnect: цикл не в счёт шторма — uplink="
                    .concat(TunnelHelper.uplinkKind(appContext())), "info");
        }
        app.core.XrayController current = engine;
        if (current != null) {
            stopEngine(current, reason);
        }
        engine = null;
        nodeIndex++;
        int step = backoffIndex;
        int[] delays = RETRY_DELAYS_S;
        int delayIndex = step < delays.length ? step : delays.length - 1;
        step++;
        backoffIndex = step;
        long delayMs = delays[delayIndex] * 1000L;
        // Mask 208 publishes CONNECTING with no node, stage CORE_UP and the backoff delay in ms as
        // retryInMs.
        publishState(this, ConnectionStatus.CONNECTING, VpnStage.CORE_UP, reason, message, null, delayMs, 208);
        VpnLog.log("auto reconnect in " + delayMs + "ms (цикл " + autoCycles + ", причина " + reason + ") "
                + TunnelHelper.describeStatus(appContext()), "info");
        Object token = connectToken;
        cancelScheduled(token);
        postDelayed(token, delayMs, new DisconnectTask(this, reason, 0));
    }

    /**
     * Runs one synchronous tunnel probe through the engine's SOCKS port while holding a wake lock
     * for the probe timeout plus 5 s; for example, a 10000 ms probe holds the lock for 15000 ms. A
     * failed acquire only means the probe runs without the lock. In finally the lock is released
     * only if it is still held, since a timed lock may already have expired.
     */
    public final ProbeResult runProbe(int socksPort, long timeoutMs, String configUser, String configPass,
            Function0 cancelled) {
        PowerManager.WakeLock wake = (PowerManager.WakeLock) wakeLocks.a();
        if (wake != null) {
            long lockDuration = 5000L + timeoutMs;
            try {
                wake.acquire(lockDuration);
            } catch (Throwable ignored) {
            }
        }
        try {
            return TunnelHelper.probeTunnel(socksPort, timeoutMs, configUser, configPass, cancelled);
        } finally {
            if (wake != null) {
                try {
                    if (wake.isHeld()) {
                        wake.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Removes every pending callback posted with this token object. Work that is already running
     * is not interrupted.
     */
    public final void cancelScheduled(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    /**
     * Decides whether a failed cycle counts toward the storm limit. An uplink of ok or unknown
     * counts. unvalidated counts only when a fresh direct check returned TRUE; null or FALSE does
     * not. Any other kind, such as none, does not count.
     */
    public final boolean cycleCounts() {
        String kind = TunnelHelper.uplinkKind(appContext());
        switch (kind) {
            case "ok":
            case "unknown":
                return true;
            case "unvalidated":
                return Intrinsics.areEqual(TunnelHelper.freshDirectOk(), Boolean.TRUE);
            default:
                return false;
        }
    }

    /**
     * startConnect runs one full cycle over the configured nodes. Every exit either schedules the next
     * attempt, ends the session, or hands over to a newer generation.
     */
    public final void startConnect(String reason) {
        // Returns at once when the session is stopped. Otherwise gen snapshots the generation, so
        // every later check can tell whether this cycle has been overtaken.
        if (!this.running) {
            return;
        }
        int gen = generation.get();
        TunnelConfig config = this.config;
        // Without a config whose nodes are all configured, the method skips to fail with no_config
        // at its end.
        if (config != null && config.allNodesConfigured()) {
            boolean offline = TunnelHelper.uplinkKind(appContext()).equals("none");
            UplinkTracker tracker = this.uplink;
            // With no uplink, no cycle is started. The first pass puts the tracker into waiting
            // state, and later passes only count rechecks. The wait is logged only on the first
            // pass, because the labelled break skips the log line.
            if (offline) {
                waiting: {
                    synchronized (tracker) {
                        if (tracker.waiting) {
                            tracker.rechecks++;
                            break waiting;
                        }
                        tracker.waiting = true;
                        tracker.rechecks = 1;
                        tracker.waitingSince = ((Number) tracker.clock.invoke()).longValue();
                    }
                    VpnLog.log("no_uplink: круг не начинаем (повод " + reason + ", ждём сеть) "
                            + app.network.NetworkMonitor.getNetworkSummary(appContext()), "warn");
                }
                // Mask 210 sets the stage to NONE and drops the node but keeps the 30000 ms retry.
                // The same 30 s recheck is posted under connectToken and replaces any pending
                // connect.
                publishState(this, ConnectionStatus.CONNECTING, null, "no_uplink", "Ждём сеть", null, 30000L, 210);
                Object token = connectToken;
                cancelScheduled(token);
                postDelayed(token, 30000L, new TunnelCommand(this, 5));
                return;
            }
            // When the uplink returns after a wait, the waiting flag is cleared inside the lock.
            // The time waited and the recheck count are captured for one recovery log line; for
            // example, three rechecks over 60000 ms log 3 and 60.
            UplinkRecovery recovery;
            synchronized (tracker) {
                if (!tracker.waiting) {
                    recovery = null;
                } else {
                    tracker.waiting = false;
                    int rechecks = tracker.rechecks;
                    recovery = new UplinkRecovery(((Number) tracker.clock.invoke()).longValue() - tracker.waitingSince,
                            rechecks);
                }
            }
            if (recovery != null) {
                VpnLog.log("uplink: сеть появилась (повод " + reason + ") после " + recovery.rechecks
                        + " перепроверок за " + recovery.waitedMs / 1000 + " с "
                        + app.network.NetworkMonitor.getNetworkSummary(appContext()), "info");
            }
            // attemptCount counts cycles started since the last verified connection. onConnected
            // resets it.
            attemptCount++;
            if (SessionTracker.seriesId.length() > 0) {
                SessionTracker.cycleCount++;
            }
            publishState(this, ConnectionStatus.CONNECTING, VpnStage.CONSENT, "consent", null, null, 0L, 248);
            // The TUN interface is established only once per session. Later cycles reuse tunFd
            // until teardown clears tunUp.
            if (!tunUp) {
                publishState(this, ConnectionStatus.CONNECTING, VpnStage.TUN_UP, "tun_up", null, null, 0L, 248);
                TunOutcome outcome = service.establishTun(config);
                if (outcome.fd <= 0) {
                    String code = outcome.code;
                    // An empty code from establishTun is reported as tun_failed, and an empty
                    // message is replaced by a default text, so the logs and the status always
                    // carry something.
                    if (code.length() == 0) {
                        code = "tun_failed";
                    }
                    // Codes in NO_RETRY_REASONS end the session. Any other TUN failure schedules a
                    // retry through retryAfterFail, which counts toward the storm limit when the
                    // uplink is usable.
                    if (NO_RETRY_REASONS.contains(code)) {
                        String message = outcome.message;
                        fail(code, message.length() == 0 ? "Система не дала поднять туннель" : message, false);
                        return;
                    }
                    VpnLog.log("tun failed: " + code + " " + outcome.message, "info");
                    String message = outcome.message;
                    retryAfterFail(code, message.length() == 0 ? "Не удалось поднять адаптер" : message);
                    return;
                }
                tunFd = outcome.fd;
                tunUp = true;
            }
            // The descriptor is read from the field rather than from outcome, so a TUN kept from
            // an earlier cycle is checked as well.
            int fd = tunFd;
            if (fd <= 0) {
                retryAfterFail("tun_failed", "Адаптер закрылся до старта ядра");
                return;
            }
            List nodes = config.nodes;
            TunnelHelper.totalNodes = nodes.size();
            TunnelHelper.cycles = autoCycles;
            // The rotation starts at nodeIndex wrapped into range, with a negative index treated
            // as 0. Example with three nodes: nodeIndex 4 gives startIndex 1 and order [1, 2, 0].
            int startIndex = Math.floorMod(Math.max(nodeIndex, 0), nodes.size());
            int count = nodes.size();
            List order = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                order.add(Integer.valueOf((startIndex + i) % nodes.size()));
            }
            String networkKey = TunnelHelper.networkKey(appContext());
            String lastCoreError = "";
            // The node that last verified on this network is preferred only at the start of a
            // fresh rotation (startIndex 0). A rotation that autoReconnect moved on is not pulled
            // back to it.
            if (startIndex == 0) {
                Context context = appContext();
                long now = System.currentTimeMillis();
                String remembered;
                // The lookup uses the current network key in a private preferences file.
                // freshNodeName decides from the stored value and the current time whether the
                // memory still applies. An empty key or a read error skips the lookup.
                if (networkKey.length() != 0) {
                    try {
                        String stored = context.getApplicationContext()
                                .getSharedPreferences("welbelix.node_memory", Context.MODE_PRIVATE)
                                .getString(networkKey, null);
                        if (stored != null) {
                            remembered = TunnelHelper.freshNodeName(now, stored);
                        } else {
                            remembered = null;
                        }
                    } catch (Throwable t) {
                        VpnLog.logError("node memory: чтение", t);
                        remembered = null;
                    }
                } else {
                    remembered = null;
                }
                List reordered = order;
                if (remembered != null) {
                    int position = -1;
                    for (int i = 0; i < order.size(); i++) {
                        int candidate = ((Number) order.get(i)).intValue();
                        if (Intrinsics.areEqual(((TunnelNode) nodes.get(candidate)).tag, remembered)) {
                            position = i;
                            break;
                        }
                    }
                    // Position 0 already has the node first, and -1 means the tag is not among the
                    // nodes. Otherwise head holds that index and rest holds the others in their
                    // old order; for example, order [0, 1, 2] with the tag on node 2 gives head
                    // [2] and rest [0, 1].
                    if (position > 0) {
                        List head = kotlin.collections.CollectionsKt.listOf(order.get(position));
                        ArrayList rest = new ArrayList<>();
                        for (int i = 0; i < order.size(); i++) {
                            if (i != position) {
                                rest.add(order.get(i));
                            }
                        }
                        reordered = e4.l_2.S(head, rest);
                    }
                }
                if (!reordered.equals(order)) {
                    VpnLog.log("nodes: в этой сети (" + networkKey + ") прошлый раз подключились через " + remembered
                            + " — она первой", "info");
                    order = reordered;
                }
            }
            // Nodes that have a recent failure entry for this network in RouteCache move behind
            // the others. The fresh ones keep their order, and the failed ones are sorted with
            // RecentEntryComparator. Both passes hold the RouteCache lock, the same lock used
            // below when entries are read or removed.
            long now = SystemClock.elapsedRealtime();
            RouteCache cache = RouteCache.INSTANCE;
            e4.a_2 tagOf = new e4.a_2(4, nodes);
            List sorted;
            synchronized (cache) {
                ArrayList fresh = new ArrayList<>();
                for (Object candidate : order) {
                    if (RouteCache.freshAgeMs(networkKey, tagOf, now, ((Number) candidate).intValue()) == null) {
                        fresh.add(candidate);
                    }
                }
                // When no candidate has an entry, the order is kept unchanged.
                if (fresh.size() == order.size()) {
                    sorted = order;
                } else {
                    ArrayList failed = new ArrayList<>();
                    for (Object candidate : order) {
                        if (RouteCache.freshAgeMs(networkKey, tagOf, now, ((Number) candidate).intValue()) != null) {
                            failed.add(candidate);
                        }
                    }
                    sorted = e4.l_2.S(fresh, e4.l_2.U(failed, new RecentEntryComparator(networkKey, tagOf, now)));
                }
            }
            // Used only for logging. It lists each distinct tag whose failure entry is younger
            // than 600000 ms (10 minutes); an entry with a negative age is left out.
            if (!sorted.equals(order)) {
                RouteCache lock = RouteCache.INSTANCE;
                ArrayList tags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
                for (Object item : nodes) {
                    tags.add(((TunnelNode) item).tag);
                }
                Iterable uniqueTags = e4.l_2.W(new LinkedHashSet<>(tags));
                ArrayList recent;
                synchronized (lock) {
                    recent = new ArrayList<>();
                    for (Object tag : uniqueTags) {
                        Long failedAt = (Long) RouteCache.entries.get(RouteCache.key(networkKey, (String) tag));
                        if (failedAt != null) {
                            long age = now - failedAt;
                            if (0L <= age && age < 600000L) {
                                recent.add(tag);
                            }
                        }
                    }
                }
                VpnLog.log("nodes: недавно не прошли в этой сети (" + networkKey + ") — в конец круга: "
                        + e4.l_2.R(recent, ",", null, null, null, 62), "info");
                order = sorted;
            }
            // targets lines up with nodes by index. Entry i is the host and port of node i's
            // outbound tagged proxy, or null when there is no such outbound, no usable address, or
            // the config fails to parse.
            ArrayList targets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
            for (Object item : nodes) {
                String json = ((TunnelNode) item).coreConfigJson;
                Target target = null;
                // address of the "proxy" outbound, used for the quick TCP reach check
                try {
                    JSONArray outbounds = new JSONObject(json).optJSONArray("outbounds");
                    if (outbounds != null) {
                        JSONObject proxy = null;
                        int length = outbounds.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject outbound = outbounds.optJSONObject(i);
                            if (outbound != null && Intrinsics.areEqual(outbound.optString("tag"), "proxy")) {
                                proxy = outbound;
                                break;
                            }
                        }
                        if (proxy != null) {
                            JSONObject server = proxy.optJSONObject("settings");
                            // When settings has no address field, the server is taken from the
                            // first vnext entry, else from the first servers entry, else there is
                            // none.
                            if (server != null && !server.has("address")) {
                                JSONArray vnext = server.optJSONArray("vnext");
                                JSONObject first;
                                if (vnext != null && (first = vnext.optJSONObject(0)) != null) {
                                    server = first;
                                } else {
                                    JSONArray servers = server.optJSONArray("servers");
                                    if (servers != null) {
                                        server = servers.optJSONObject(0);
                                    } else {
                                        server = null;
                                    }
                                }
                            }
                            if (server != null) {
                                String address = v4.g_2.P(server.optString("address")).toString();
                                int port = server.optInt("port", 0);
                                // Only a non-empty address with a port from 1 to 65535 yields a
                                // Target.
                                if (address.length() != 0 && 1 <= port && port < 65536) {
                                    target = new Target(port, address);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                targets.add(target);
            }
            ArrayList known = new ArrayList<>();
            for (Object target : targets) {
                if (target != null) {
                    known.add(target);
                }
            }
            // Nodes that share a host and port produce one Target in the set, so each address is
            // probed once.
            Set uniqueTargets = e4.l_2.X(known);
            // The reach check runs only when there is a choice of nodes. With one node, or with no
            // parsed addresses, probed stays empty and no node is deferred.
            boolean canProbe = nodes.size() >= 2 && !uniqueTargets.isEmpty();
            Set probed = canProbe ? uniqueTargets : SetsKt.emptySet();
            ProbeDefaults reach = ProbeDefaults.INSTANCE;
            Target directTarget = ProbeDefaults.DEFAULT_TARGET;
            TargetProbe tcp = new TargetProbe(2, reach, ProbeDefaults.class, "tcp",
                    "tcp(Lru/welbelix/app/vpn/NodeReach$Target;I)Lru/welbelix/app/vpn/NodeReach$Verdict;", 0, 0, 0);
            TargetProbe proveTls = new TargetProbe(2, reach, ProbeDefaults.class, "proveTls",
                    "proveTls(Lru/welbelix/app/vpn/NodeReach$Target;I)Ljava/lang/Boolean;", 0, 0, 1);
            Set watched = e4.l_2.X(probed);
            Reachability reachability = new Reachability(watched, directTarget);
            // Worked value: max(300, 2500 / 5) = 500, 2500 - 500 = 2000, and min(2000, 2000) =
            // 2000, so each reach probe gets 2000 ms. The 100 ms floor does not apply with these
            // constants.
            long budget = Math.min(2000L, 2500L - Math.max(300L, 2500L / 5));
            int timeoutMs = (int) (budget < 100L ? 100L : budget);
            Set probeTargets = SetsKt.plus(watched, directTarget != null ? kotlin.collections.CollectionsKt.listOf(directTarget) : CollectionsKt.emptyList());
            // One daemon thread is started per distinct target, plus one for the default direct
            // target when present. The probes run in parallel, and none of the threads keeps the
            // process alive; their verdicts land in reachability.
            for (Object target : probeTargets) {
                Thread thread = new Thread(new ProbeTask(tcp, (Target) target, timeoutMs, reachability,
                        directTarget, proveTls), "tunnel-reach");
                thread.setDaemon(true);
                thread.start();
            }
            if (nodes.size() >= 2 && uniqueTargets.isEmpty()) {
                VpnLog.log("reach: адреса нод в конфиге не найдены — круг без проверки", "warn");
            }
            boolean anyOpen;
            // awaitReachable blocks on the target of the node the log below reports as first.
            // Afterwards, anyOpen records whether any target answered. If none did, the verdicts
            // are ignored and the cycle runs in plain order.
            if (canProbe) {
                reachability.awaitReachable((Target) targets.get(((Number) e4.l_2.O(order)).intValue()));
                Collection verdicts = reachability.states.values();
                anyOpen = false;
                for (Object verdict : verdicts) {
                    if (verdict == ProbeState.OPEN) {
                        anyOpen = true;
                        break;
                    }
                }
                TunnelNode first = (TunnelNode) nodes.get(((Number) e4.l_2.O(order)).intValue());
                String summary = reachability.describe(new IndexFilter(nodes, targets));
                String note = anyOpen ? "" : " · никто не ответил — круг как обычно";
                String lap = first.lap;
                String lapLabel = lap.length() == 0 ? "-" : lap;
                // rotation is 1 when this cycle did not start on node 0.
                int rotation = startIndex != 0 ? 1 : 0;
                VpnLog.log(summary + note + " · круг: повод=" + reason + " первая=" + first.tag + "/" + lapLabel
                        + " поворот=" + rotation, "info");
            } else {
                anyOpen = false;
            }
            // queue is seeded with the final order and consumed from the front. tried holds the
            // targets of deferred nodes already picked, and skipped holds deferred nodes dropped
            // because their address had already been picked.
            e4.i_2 queue = new e4.i_2(order);
            // nodes whose address the reach check found shut wait here until the queue is empty
            e4.i_2 deferred = new e4.i_2();
            HashSet tried = new HashSet<>();
            ArrayList skipped = new ArrayList<>();
            int tries = 0;
            int configFaults = 0;
            int unreachableRow = 0;
            // Each pass picks one node, starts an engine on it and probes. The loop ends on a
            // verified connection, on running out of candidates, on an early abort, or when
            // cycleSuperseded reports a newer cycle or a stop.
            while (!cycleSuperseded(this, gen)) {
                Integer next;
                select: while (true) {
                    if (queue.isEmpty()) {
                        while (!deferred.isEmpty()) {
                            int deferredIndex = ((Number) deferred.removeFirst()).intValue();
                            Target deferredTarget = (Target) targets.get(deferredIndex);
                            // Deferred nodes run only after the queue is empty. tried.add fails
                            // for an address that was already picked, so of several deferred nodes
                            // on one host and port only the first is tried, and the rest go to
                            // skipped.
                            if (deferredTarget == null || tried.add(deferredTarget)) {
                                next = deferredIndex;
                                break select;
                            }
                            skipped.add(Integer.valueOf(deferredIndex));
                        }
                        next = null;
                        break;
                    }
                    // A node is deferred only when some target answered and its own target was
                    // reported SHUT. A node without a target, or with no verdict yet, is tried in
                    // order.
                    int candidate = ((Number) queue.removeFirst()).intValue();
                    Target target = (Target) targets.get(candidate);
                    if (target != null) {
                        ProbeState verdict;
                        if (anyOpen) {
                            verdict = reachability.states.get(target);
                        } else {
                            verdict = null;
                        }
                        if (verdict == ProbeState.SHUT) {
                            deferred.addLast(Integer.valueOf(candidate));
                            continue;
                        }
                    }
                    next = candidate;
                    break;
                }
                // No candidate is left, so the cycle has failed. nodeIndex goes back to startIndex
                // so the retry repeats the same rotation. The direct-reach result is kept for the
                // uplink decision in cycleCounts.
                if (next == null) {
                    nodeIndex = startIndex;
                    Boolean direct = reachability.directOk;
                    if (direct != null) {
                        TunnelHelper.directOk = direct;
                        TunnelHelper.directOkAtMs = SystemClock.elapsedRealtime();
                    }
                    // The cycle counts as config_rejected only when the config faults are at least
                    // as many as the tries. Example: 3 tries with 3 faults gives config_rejected,
                    // while 3 tries with 1 fault, or 0 tries, gives all_nodes_failed.
                    boolean rejected = configFaults > 0 && configFaults >= tries;
                    String code = rejected ? "config_rejected" : "all_nodes_failed";
                    VpnLog.log(code + " nodes=" + nodes.size() + " cfg_faults=" + configFaults
                            + (skipped.isEmpty() ? "" : " tried=" + tries + " skipped=" + skipped.size())
                            + (lastCoreError.length() == 0 ? "" : " core=".concat(lastCoreError)) + " "
                            + TunnelHelper.describeStatus(appContext()), "error");
                    retryAfterFail(code, rejected
                            ? "Ядро отвергло настройки подключения"
                            : "Ни один узел не ответил");
                    return;
                }
                int index = next;
                nodeIndex = index;
                TunnelNode node = (TunnelNode) nodes.get(index);
                // nodeAttempts grows by one for every node started, across all cycles since
                // autoReconnect last reset it.
                nodeAttempts++;
                publishState(this, ConnectionStatus.CONNECTING, VpnStage.CORE_UP, "core_up", null, node, 0L, 232);
                Context context = appContext();
                app.core.XrayController created;
                // An engine is created only when a factory is found. A missing factory, or a
                // failure while constructing the engine, ends the session with engine_missing
                // instead of a retry.
                try {
                    if (TunnelHelper.findEngineFactory() != null) {
                        Context applicationContext = context.getApplicationContext();
                        created = new app.core.XrayController(
                                Objects.requireNonNull(applicationContext.getApplicationContext()));
                    } else {
                        created = null;
                    }
                } catch (Throwable t) {
                    VpnLog.logError("engine create failed", t);
                    created = null;
                }
                if (created == null) {
                    fail("engine_missing", "В этой сборке нет движка туннеля", false);
                    return;
                }
                engine = created;
                // The start request carries the TUN descriptor and the node's core config. The
                // IPv6 address is passed only when IPv6 is enabled in the config; otherwise null
                // is passed.
                Object started = created.start(new TunnelStartRequest(fd, node.coreConfigJson, node.tag, config.mtu,
                        config.ipv4Address, config.ipv6Enabled ? config.ipv6Address : null, config.dnsServer,
                        config.coreDebugLog, Objects.requireNonNull(appContext().getApplicationContext())));
                // A start failure counts as a try and fills the diagnostic fields on TunnelHelper.
                // The loop then moves on to the next node without a probe, after the engine has
                // been stopped and cleared.
                if (started instanceof Failed) {
                    Failed failure = (Failed) started;
                    VpnLog.log("core_start_fail node=" + node.tag + node.describeDetails() + " code=" + failure.code,
                            "error");
                    String failedTag = node.tag;
                    String failureCode = failure.code;
                    tries++;
                    String failedNet = node.net;
                    TunnelHelper.nodeTag = failedTag;
                    TunnelHelper.nodeNet = failedNet;
                    TunnelHelper.triedNodes = tries;
                    TunnelHelper.coreAlive = Boolean.FALSE;
                    TunnelHelper.tunnelOk = null;
                    TunnelHelper.probeCode = failureCode;
                    TunnelHelper.probeVerdict = "core_fail";
                    // The engine's own last error is preferred. When it is empty, the failure code
                    // is used as the core error.
                    lastCoreError = created.lastError;
                    if (lastCoreError.length() == 0) {
                        lastCoreError = failure.code;
                    }
                    // Status codes outside 100 to 599 are stored as 0. For example, 0 and 1001
                    // both become 0, while 502 is kept.
                    int httpStatus = created.errorCode;
                    if (lastCoreError.length() != 0) {
                        TunnelHelper.coreCode = lastCoreError;
                        if (100 > httpStatus || httpStatus >= 600) {
                            httpStatus = 0;
                        }
                        TunnelHelper.coreHttpStatus = httpStatus;
                    }
                    // Codes with the prefix core_cfg_ mark a rejected configuration and feed the
                    // config_rejected decision at the end of the cycle.
                    if (failure.code.startsWith("core_cfg_")) {
                        configFaults++;
                    }
                    publishState(this, ConnectionStatus.CONNECTING, VpnStage.CORE_UP, "core_start_fail", failure.code,
                            node, 0L, 224);
                    stopEngine(created, "start_failed");
                    engine = null;
                    // If the cycle ends through an early abort, the next cycle starts after this
                    // node. A fully exhausted cycle resets nodeIndex to startIndex.
                    nodeIndex = index + 1;
                    continue;
                }
                // The engine start can block, so the generation is checked right after it. An
                // overtaken cycle stops its engine with a reason that tells a stop apart from a
                // newer cycle, then logs the cut.
                if (cycleSuperseded(this, gen)) {
                    stopEngine(created, this.running ? "superseded" : "stopped_before_probe");
                    engine = null;
                    logCycleCut(tries, nodes.size());
                    return;
                }
                publishState(this, ConnectionStatus.CONNECTING, VpnStage.VERIFYING, "verifying", null, node, 0L, 232);
                // The verification probe has a 10000 ms timeout. StateCheck is passed as the
                // cancelled callback, so the probe can notice that the cycle was overtaken.
                ProbeResult probe = runProbe(created.socksPort, 10000L, created.configUser, created.configPass,
                        new StateCheck(this, gen, 1));
                if (cycleSuperseded(this, gen)) {
                    stopEngine(created, this.running ? "superseded" : "stopped_while_probing");
                    engine = null;
                    logCycleCut(tries, nodes.size());
                    return;
                }
                // isSlowFailure marks a failure during which the device slept. The node is not
                // blamed and one more probe is run, and that probe's result stands whatever it is.
                if (probe.isSlowFailure()) {
                    VpnLog.log("node_probe_slept node=" + node.tag + node.describeDetails() + " " + probe.code
                            + " slept_ms=" + probe.sleptMs + " из " + probe.elapsedMs
                            + "ms — телефон спал посреди пробы, ноду не виним, проверяем ещё раз", "info");
                    probe = runProbe(created.socksPort, 10000L, created.configUser, created.configPass,
                            new StateCheck(this, gen, 2));
                    if (cycleSuperseded(this, gen)) {
                        stopEngine(created, this.running ? "superseded" : "stopped_while_probing");
                        engine = null;
                        logCycleCut(tries, nodes.size());
                        return;
                    }
                }
                String tagKey = node.getTag();
                // tries counts nodes that were started, so a node re-probed after sleep still
                // counts as one try.
                tries++;
                TunnelHelper.recordProbeResult(tagKey, probe, tries, node.net);
                if (probe.byName) {
                    VpnLog.log("probe: закреплённый адрес 203.0.113.10 молчит, имя check.service.example ответило — цель переехала",
                            "warn");
                }
                if (SessionTracker.seriesId.length() > 0) {
                    SessionTracker.nodeCount++;
                }
                // On success, the node is remembered for this network and its RouteCache failure
                // entry is removed under the cache lock. onConnected then takes over, and the
                // cycle ends here.
                if (probe.isOk()) {
                    VpnLog.log("connect_verified node=" + node.getTag() + node.describeDetails() + " "
                            + probe.elapsedMs + "ms tries=" + probe.attempts + probe.formatDetails()
                            + (probe.fallbackUsed ? " (запасная цель)" : ""), "info");
                    TunnelHelper.rememberNode(appContext(), networkKey, node.getTag(),
                            ((TunnelNode) e4.l_2.O(nodes)).getTag());
                    RouteCache verified = RouteCache.INSTANCE;
                    String verifiedTag = node.getTag();
                    synchronized (verified) {
                        RouteCache.entries.remove(RouteCache.key(networkKey, verifiedTag));
                    }
                    onConnected(node);
                    return;
                }
                // After a failed probe, the engine logs are flushed and the core and the native
                // bridge are polled. coreAlive is TRUE only when both report running; a bridge
                // that is not loaded, or whose poll throws, counts as not running.
                created.flushLogs();
                JSONObject xrayState = app.core.BridgeCall.call("getXrayState", null, true).data;
                boolean coreRunning = xrayState != null ? xrayState.optBoolean("running", false) : false;
                TunNative bridge = TunNative.INSTANCE;
                boolean bridgeRunning;
                if (bridge.isLoaded()) {
                    try {
                        bridgeRunning = bridge.nativeIsRunning();
                    } catch (Throwable t) {
                        VpnLog.logError("tun bridge: опрос состояния сорвался", t);
                        bridgeRunning = false;
                    }
                } else {
                    bridgeRunning = false;
                }
                TunnelHelper.coreAlive = coreRunning && bridgeRunning;
                String coreError = created.lastError;
                int httpStatus = created.errorCode;
                if (coreError.length() > 0) {
                    TunnelHelper.coreCode = coreError;
                    TunnelHelper.coreHttpStatus = 100 <= httpStatus && httpStatus < 600 ? httpStatus : 0;
                    lastCoreError = coreError;
                }
                Boolean direct = reachability.directOk;
                if (direct != null) {
                    TunnelHelper.directOk = direct;
                    TunnelHelper.directOkAtMs = SystemClock.elapsedRealtime();
                }
                // tcpLabel shows the reach verdict for this node's address. It is wait when no
                // verdict has arrived yet, and null when no reach check ran or the node has no
                // address.
                String tcpLabel;
                if (!canProbe) {
                    tcpLabel = null;
                } else {
                    Target nodeTarget = (Target) targets.get(index);
                    if (nodeTarget != null) {
                        ProbeState verdict = reachability.states.get(nodeTarget);
                        if (verdict == null) {
                            tcpLabel = "wait";
                        } else if (verdict == ProbeState.OPEN) {
                            tcpLabel = "open";
                        } else if (verdict == ProbeState.SHUT) {
                            tcpLabel = "shut";
                        } else {
                            tcpLabel = "unknown";
                        }
                    } else {
                        tcpLabel = null;
                    }
                }
                String coreSource = created.errorKind;
                VpnLog.log("node_probe_fail node=" + node.getTag() + node.describeDetails() + " " + probe.code + " "
                        + probe.elapsedMs + "ms tries=" + probe.attempts + probe.formatDetails()
                        + (tcpLabel == null ? "" : " tcp=".concat(tcpLabel))
                        + (probe.sleptMs >= 1000L ? " slept_ms=" + probe.sleptMs : "")
                        + (coreError.length() == 0 ? "" : " core=".concat(coreError))
                        + (coreError.length() == 0 || coreSource.length() == 0 ? "" : " core_src=".concat(coreSource))
                        + (coreError.length() == 0 || httpStatus <= 0 ? "" : " http_status=" + httpStatus), "info");
                publishState(this, ConnectionStatus.CONNECTING, VpnStage.VERIFYING, "node_probe_fail", probe.code, node,
                        0L, 224);
                stopEngine(created, "probe_failed");
                engine = null;
                // Only failures not classed as CORE_FAIL mark the node as recently failed on this
                // network, which pushes it to the back of later cycles. A core failure is not held
                // against the node.
                if (probe.verdict != Verdict.CORE_FAIL) {
                    RouteCache.INSTANCE.put(SystemClock.elapsedRealtime(), networkKey, node.getTag());
                }
                nodeIndex = index + 1;
                // unreachableRow counts CORE_FAIL verdicts in a row; a failed probe with another
                // verdict resets it, and a start failure leaves it unchanged. After two in a row,
                // the cycle is cut with core_unreachable only if candidates remain. That means the
                // queue is not empty, or a deferred node has no address or an address not yet
                // tried. Otherwise the loop goes on and ends as all_nodes_failed.
                if (probe.verdict == Verdict.CORE_FAIL) {
                    unreachableRow++;
                    if (unreachableRow >= 2) {
                        boolean more;
                        if (queue.isEmpty()) {
                            more = false;
                            for (Object item : deferred) {
                                Target deferredTarget =
                                        (Target) targets.get(((Number) item).intValue());
                                if (deferredTarget == null || !tried.contains(deferredTarget)) {
                                    more = true;
                                    break;
                                }
                            }
                        } else {
                            more = true;
                        }
                        if (more) {
                            VpnLog.log("core_unreachable: проба не дошла до входа ядра " + unreachableRow
                                    + " раза подряд (" + probe.code + "), круг обрываем на " + tries + " из "
                                    + nodes.size() + " " + TunnelHelper.describeStatus(appContext()), "error");
                            retryAfterFail("core_unreachable", "Ядро не отвечает — перезапускаем");
                            return;
                        }
                    }
                    continue;
                }
                unreachableRow = 0;
            }
            // Reached only when cycleSuperseded ended the loop. The cut is logged, and the newer
            // command carries on.
            logCycleCut(tries, nodes.size());
            return;
        }
        fail("no_config", "Настройки подключения не найдены", false);
    }

    /**
     * Ends the current attempt with an error. It logs, tears down the engine and the TUN,
     * publishes ERROR with mask 242 (stage NONE, no node, retry -1), stores the stop state and
     * closes the session series. With keepAlive false, which every call in this class passes,
     * running is cleared, the desired state is stored as off, and a callback carrying the code is
     * posted to the service's main handler.
     */
    public final void fail(String code, String message, boolean keepAlive) {
        VpnLog.log("fail code=" + code + " keep_alive=" + (keepAlive ? 1 : 0) + " attempt=" + attemptCount
                + " auto_cycles=" + autoCycles + " " + TunnelHelper.describeStatus(appContext()) + ": " + message,
                "error");
        teardown(code);
        publishState(this, ConnectionStatus.ERROR, null, code, message, null, 0L, 242);
        TunnelHelper.storeStopState(appContext(), code, message);
        SessionTracker.endSeries(appContext(), "failed", code);
        if (!keepAlive) {
            running = false;
            TunnelHelper.storeDesired(appContext(), false);
            WelbelixVpnService service = this.service;
            service.mainHandler.post(new app.dispatch.CallbackRunner(13, code, service));
        }
    }

    public final Context appContext() {
        return service.getApplicationContext();
    }

    /**
     * Runs block and turns any Throwable into a logged supervisor_error status; the exception is
     * not rethrown. The node and the pending switch are cleared, while running and scheduled work
     * are left as they are.
     */
    public final void supervise(Function0 block) {
        try {
            block.invoke();
        } catch (Throwable t) {
            StackTraceElement[] stackTrace = t.getStackTrace();
            StackTraceElement own = null;
            // The location is the first stack frame whose class name starts with the app's package
            // prefix, appended as class, method and line number. Without such a frame, nothing is
            // appended.
            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().startsWith("ru.welbelix.")) {
                    own = element;
                    break;
                }
            }
            String where;
            if (own == null) {
                where = "";
            } else {
                where = " at " + v4.g_2.N(own.getClassName(), '.') + "." + own.getMethodName() + ":"
                        + own.getLineNumber();
            }
            VpnLog.logError("supervisor crashed".concat(where), t);
            currentNode = null;
            pendingFailure = null;
            // Reporting is wrapped again, so a failure while publishing the error does not escape
            // either.
            try {
                publishState(this, ConnectionStatus.ERROR, null, "supervisor_error", "Внутренняя ошибка службы", null,
                        0L, 242);
                TunnelHelper.storeStopState(appContext(), "supervisor_error", "Внутренняя ошибка службы");
                SessionTracker.endSeries(appContext(), "failed", "supervisor_error");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Checks the connected tunnel. If the engine and the native bridge both run, it probes through
     * the engine and then either reschedules itself or, after enough failures, hands over to
     * autoReconnect. If either one is down, it logs a crash code and reconnects at once. It does
     * nothing unless running is true and the state is CONNECTED.
     */
    public final void healthCheck() {
        if (this.running && state == ConnectionStatus.CONNECTED) {
            long deadline = healthDeadline;
            if (deadline > 0L) {
                // Handler delays run on uptime, which stops during deep sleep, while
                // healthDeadline is on elapsedRealtime. A gap of 30 s or more therefore shows that
                // the device slept past the due time; for example, due at 100000 and run at 165000
                // logs 65 s.
                long lateMs = SystemClock.elapsedRealtime() - deadline;
                if (lateMs >= 30000L) {
                    VpnLog.log("health late " + lateMs / 1000 + "s (телефон спал — Doze/батарея)", "info");
                }
            }
            app.core.XrayController current = engine;
            TunnelLiveness liveness;
            if (current != null) {
                current.flushLogs();
                JSONObject xrayState = app.core.BridgeCall.call("getXrayState", null, true).data;
                boolean coreRunning = xrayState != null ? xrayState.optBoolean("running", false) : false;
                TunNative bridge = TunNative.INSTANCE;
                boolean bridgeRunning;
                if (bridge.isLoaded()) {
                    try {
                        bridgeRunning = bridge.nativeIsRunning();
                    } catch (Throwable t) {
                        VpnLog.logError("tun bridge: опрос состояния сорвался", t);
                        bridgeRunning = false;
                    }
                } else {
                    bridgeRunning = false;
                }
                liveness = new TunnelLiveness(coreRunning, bridgeRunning);
            } else {
                liveness = null;
            }
            if (current != null && liveness != null && liveness.coreAlive && liveness.bridgeAlive) {
                TunnelHelper.coreAlive = Boolean.TRUE;
                int gen = generation.get();
                long startedAt = SystemClock.elapsedRealtime();
                // Probe with a 9500 ms timeout under the current generation. startedAt marks when
                // this probe began and becomes firstFailAt if it is the first failure.
                ProbeResult probe = runProbe(current.socksPort, 9500L, current.configUser, current.configPass,
                        new StateCheck(this, gen, 4));
                if (!healthSuperseded(this, gen)) {
                    // A probe that failed because the device slept is discarded and repeated once.
                    // The repeat counts whatever it returns.
                    if (probe.isSlowFailure()) {
                        VpnLog.log("health: проба проспала " + probe.sleptMs / 1000 + " с из " + probe.elapsedMs / 1000
                                + " (" + probe.code + ") — не считаем, проверяем ещё раз", "info");
                        startedAt = SystemClock.elapsedRealtime();
                        probe = runProbe(current.socksPort, 9500L, current.configUser, current.configPass,
                                new StateCheck(this, gen, 0));
                        if (healthSuperseded(this, gen)) {
                            return;
                        }
                    }
                    // Byte deltas since the previous check, used only in the failure log. The
                    // totals are then advanced, so the next delta starts from here.
                    TunnelStats stats = current.getStats();
                    Long rxDelta;
                    if (stats != null) {
                        rxDelta = stats.rxBytes - lastRxTotal;
                    } else {
                        rxDelta = null;
                    }
                    Long txDelta;
                    if (stats != null) {
                        txDelta = stats.txBytes - lastTxTotal;
                    } else {
                        txDelta = null;
                    }
                    if (stats != null) {
                        lastRxTotal = stats.rxBytes;
                        lastTxTotal = stats.txBytes;
                    }
                    TunnelStatus status = TunnelStateHolder.status;
                    TunnelHelper.recordProbeResult(status.nodeTag, probe, 1, status.nodeNet);
                    if (probe.byName) {
                        VpnLog.log("probe: закреплённый адрес 203.0.113.10 молчит, имя check.service.example ответило — цель переехала",
                                "warn");
                    }
                    String coreError = current.lastError;
                    int httpStatus = current.errorCode;
                    if (coreError.length() != 0) {
                        TunnelHelper.coreCode = coreError;
                        TunnelHelper.coreHttpStatus = 100 > httpStatus || httpStatus >= 600 ? 0 : httpStatus;
                    }
                    // Seconds since the last verified connection or verified network change, used
                    // in both the ok and the fail log lines.
                    long upSeconds = (SystemClock.elapsedRealtime() - connectedSince) / 1000;
                    if (probe.isOk()) {
                        UplinkTracker tracker = this.uplink;
                        int fails = this.healthFails;
                        HealthOkNote note;
                        // okTicks counts successful checks between logged ok lines. A line is
                        // written after any failure, on the first success when lastOkLogAt is
                        // below 0, or once the interval has passed, and each written line restarts
                        // the tick count.
                        synchronized (tracker) {
                            tracker.okTicks++;
                            long now = ((Number) tracker.clock.invoke()).longValue();
                            long lastLog = tracker.lastOkLogAt;
                            // without failures an "ok" line is logged at most every 30 minutes
                            if (fails <= 0 && lastLog >= 0L && now - lastLog < 1800000L) {
                                note = null;
                            } else {
                                note = new HealthOkNote(tracker.okTicks, fails > 0);
                                tracker.lastOkLogAt = now;
                                tracker.okTicks = 0;
                            }
                        }
                        if (note != null) {
                            String line;
                            if (note.afterFailures) {
                                line = "health ok after " + this.healthFails + " fail(s) " + probe.elapsedMs
                                        + "ms up_s=" + upSeconds + " " + app.network.NetworkMonitor.getNetworkSummary(appContext());
                            } else {
                                line = "health ok " + probe.elapsedMs + "ms up_s=" + upSeconds + " ticks="
                                        + note.ticks + " " + app.network.NetworkMonitor.getNetworkSummary(appContext());
                            }
                            VpnLog.log(line, "info");
                        }
                        // Success clears every failure marker and arms the next regular check.
                        this.healthFails = 0;
                        firstFailAt = 0L;
                        silentSuspected = false;
                        this.stallSeen = false;
                        lastHealthAt = SystemClock.elapsedRealtime();
                        scheduleHealth(this);
                        return;
                    }
                    // firstFailAt records when the first failing probe of a series started. It is
                    // used later as the moment the connection was lost.
                    if (++this.healthFails == 1) {
                        firstFailAt = startedAt;
                        silentSuspected = false;
                    }
                    boolean stalled = this.stallSeen;
                    this.stallSeen = false;
                    if (stalled) {
                        silentSuspected = true;
                    }
                    TunnelNode activeNode = currentNode;
                    String variant;
                    if (activeNode == null || (variant = activeNode.variant) == null) {
                        variant = "";
                    }
                    boolean xhttp = variant.startsWith("xhttp");
                    // The failure limit is 1 after a stall for variants not prefixed xhttp, so a
                    // stall plus one failed probe reconnects at once; otherwise two failures in a
                    // row are needed. Example: without a stall, the first failure schedules a
                    // recheck in 5 s (2.5 s for xhttp variants), and the second failure
                    // reconnects.
                    int failLimit;
                    if (stalled && !xhttp) {
                        failLimit = 1;
                    } else {
                        failLimit = 2;
                    }
                    String coreNow = current.lastError;
                    String traffic;
                    if (rxDelta != null && txDelta != null) {
                        traffic = " rx+=" + rxDelta + " tx+=" + txDelta;
                    } else {
                        traffic = "";
                    }
                    String stallNote;
                    if (stalled) {
                        StallTracker tracker = this.stall;
                        stallNote = " повод=stall ушло=" + tracker.sentBytes + " вернулось=" + tracker.receivedBytes;
                    } else {
                        stallNote = "";
                    }
                    VpnLog.log("health fail " + probe.code + " (" + this.healthFails + "/" + failLimit + ") up_s="
                            + upSeconds + probe.formatDetails() + traffic + stallNote + " "
                            + app.network.NetworkMonitor.getNetworkSummary(appContext())
                            + (coreNow.length() == 0 ? "" : " core=".concat(coreNow)), "info");
                    if (this.healthFails < failLimit) {
                        long retryMs;
                        if (xhttp) {
                            retryMs = 2500L;
                        } else {
                            retryMs = 5000L;
                        }
                        Object token = healthToken;
                        cancelScheduled(token);
                        healthDeadline = SystemClock.elapsedRealtime() + retryMs;
                        postDelayed(token, retryMs, new TunnelCommand(this, 4));
                        return;
                    }
                    // The limit is reached. cause is tunnel_silent when a stall preceded the
                    // failures, and detail is tunnel_silent when the probe timed out. A pending
                    // switch is created only if none exists, so a loss already recorded keeps its
                    // earlier cause and time.
                    this.healthFails = 0;
                    String cause = silentSuspected ? "tunnel_silent" : "probe_fail";
                    String detail = probe.code.equals("probe_timeout") ? "tunnel_silent" : "unknown";
                    long since = firstFailAt;
                    long failSince = since > 0L ? since : startedAt;
                    TunnelNode lost = currentNode;
                    if (lost != null && pendingFailure == null) {
                        pendingFailure = new PendingSwitch(lost, cause, detail, failSince);
                    }
                    firstFailAt = 0L;
                    silentSuspected = false;
                    TunnelNode failedNode = currentNode;
                    // The lost node is marked as recently failed on the current network, so later
                    // cycles try it last.
                    if (failedNode != null) {
                        RouteCache.INSTANCE.put(SystemClock.elapsedRealtime(),
                                TunnelHelper.networkKey(appContext()), failedNode.tag);
                    }
                    autoReconnect(probe.code, "Соединение потеряно");
                    return;
                }
            } else {
                // The engine is missing, or the core or bridge is not running, so no probe is
                // made. The code names what died: both down gives core_crash, only the core gives
                // core_crash_core, only the bridge gives core_crash_bridge, and no engine at all
                // gives core_crash.
                TunnelHelper.coreAlive = Boolean.FALSE;
                String coreError;
                if (current != null) {
                    coreError = current.lastError;
                } else {
                    coreError = "";
                }
                int httpStatus;
                if (current != null) {
                    httpStatus = current.errorCode;
                } else {
                    httpStatus = 0;
                }
                if (coreError.length() != 0) {
                    TunnelHelper.coreCode = coreError;
                    TunnelHelper.coreHttpStatus = 100 > httpStatus || httpStatus >= 600 ? 0 : httpStatus;
                }
                String code;
                if (liveness != null) {
                    boolean coreRunning = liveness.coreAlive;
                    if (coreRunning && liveness.bridgeAlive) {
                        code = "";
                    } else if (!coreRunning && !liveness.bridgeAlive) {
                        code = "core_crash";
                    } else if (!coreRunning) {
                        code = "core_crash_core";
                    } else {
                        code = "core_crash_bridge";
                    }
                } else {
                    code = "core_crash";
                }
                long upMs = SystemClock.elapsedRealtime() - connectedSince;
                int exitCode;
                // The bridge exit code is read only when the bridge is the one found dead. A value
                // of 0 is left out of the log.
                if (liveness != null && !liveness.bridgeAlive && current != null) {
                    TunNative bridge = TunNative.INSTANCE;
                    if (bridge.isLoaded()) {
                        try {
                            exitCode = bridge.nativeLastExitCode();
                        } catch (Throwable ignored) {
                            exitCode = 0;
                        }
                    } else {
                        exitCode = 0;
                    }
                } else {
                    exitCode = 0;
                }
                VpnLog.log(code + " core_alive=" + boolFlag(liveness != null ? Boolean.valueOf(liveness.coreAlive) : null)
                        + " bridge_alive=" + boolFlag(liveness != null ? Boolean.valueOf(liveness.bridgeAlive) : null)
                        + " " + (exitCode != 0 ? "bridge_rc=" + exitCode + " " : "") + "up_s=" + upMs / 1000 + " "
                        + TunnelHelper.describeStatus(appContext())
                        + (coreError.length() == 0 ? "" : " core=".concat(coreError)), "error");
                long now = SystemClock.elapsedRealtime();
                TunnelNode lost = currentNode;
                // The switch record is stamped with the detection time, and autoReconnect starts
                // without waiting for a second check.
                if (lost != null && pendingFailure == null) {
                    pendingFailure = new PendingSwitch(lost, "core_exit", "", now);
                }
                autoReconnect(code, "Ядро остановилось");
            }
        }
    }

    /**
     * Logs that a cycle was overtaken by a newer command. When running is false, nothing is
     * logged.
     */
    public final void logCycleCut(int tried, int total) {
        if (!running) {
            return;
        }
        VpnLog.log("cycle: круг прерван новой командой на " + tried + " из " + total + " — дальше она", "info");
    }

    /**
     * Completes a verified connection. It closes the session series as connected, logs a
     * node_switch line if a loss was pending, resets the failure and backoff counters, publishes
     * CONNECTED, and starts the health check and the stall sampler.
     */
    public final void onConnected(TunnelNode node) {
        SessionTracker.endSeries(appContext(), "connected", "connect_verified");
        PendingSwitch pending = pendingFailure;
        if (pending != null) {
            TunnelNode from = pending.origin;
            String reason = pending.reason;
            String cause = pending.cause;
            long offlineMs = SystemClock.elapsedRealtime() - pending.sinceMs;
            TunnelConfig config = this.config;
            String location;
            if (config == null || (location = config.locale) == null) {
                location = "";
            }
            // "node_switch " without its trailing whitespace
            int end = 11;
            CharSequence prefix;
            // Trace: end starts at 11, the trailing space. That character is whitespace, so end
            // drops to 10. The character there is h, so end becomes 11 again and the prefix is
            // subSequence(0, 11).
            while (true) {
                int previous = end - 1;
                if (!app.welbelix.WelbelixUtils.isWhitespace("node_switch ".charAt(end))) {
                    end++;
                    prefix = "node_switch ".subSequence(0, end);
                    break;
                }
                if (previous < 0) {
                    prefix = "";
                    break;
                }
                end = previous;
            }
            StringBuilder builder = new StringBuilder(prefix.toString());
            LogFields.appendField(builder, "from", from.tag);
            LogFields.appendField(builder, "to", node.tag);
            LogFields.appendField(builder, "from_variant", from.variant);
            LogFields.appendField(builder, "to_variant", node.variant);
            if (Intrinsics.areEqual(from.net, "cdn")) {
                LogFields.appendField(builder, "from_net", "cdn");
            }
            if (Intrinsics.areEqual(node.net, "cdn")) {
                LogFields.appendField(builder, "to_net", "cdn");
            }
            // Reasons outside LogFields.failureReasons are logged as unknown. offline_ms, the time
            // from the loss to now, is floored at 0.
            LogFields.appendField(builder, "reason", !LogFields.failureReasons.contains(reason) ? "unknown" : reason);
            LogFields.appendField(builder, "cause", cause);
            LogFields.appendField(builder, "offline_ms", String.valueOf(Math.max(0L, offlineMs)));
            LogFields.appendField(builder, "loc", location);
            VpnLog.log(builder.toString(), "info");
        }
        TunnelStats stats = null;
        // Failure, backoff and storm state all restart here. A later loss therefore gets the full
        // eight cycles, and its backoff starts again from 2 s.
        pendingFailure = null;
        currentNode = node;
        firstFailAt = 0L;
        netFailSince = 0L;
        silentSuspected = false;
        autoCycles = 0;
        backoffIndex = 0;
        healthFails = 0;
        attemptCount = 0;
        storming = false;
        connectedSince = SystemClock.elapsedRealtime();
        UplinkTracker tracker = this.uplink;
        // The ok-log throttle restarts from now, so a health ok line without prior failures is
        // first written 30 minutes after connecting.
        synchronized (tracker) {
            tracker.lastOkLogAt = ((Number) tracker.clock.invoke()).longValue();
            tracker.okTicks = 0;
        }
        app.core.XrayController current = engine;
        if (current != null) {
            stats = current.getStats();
        }
        // Traffic baselines start at the engine's current totals, so the first health delta covers
        // only traffic since connecting.
        lastRxTotal = stats != null ? stats.rxBytes : 0L;
        lastTxTotal = stats != null ? stats.txBytes : 0L;
        // Mask 106 keeps the node and the engine name, sets the stage to NONE and the message to
        // empty, and publishes no retry.
        publishState(this, ConnectionStatus.CONNECTED, null, "connect_verified", null, node, 0L, 106);
        scheduleHealth(this);
        // The stall sampler starts from an empty window with its byte counts zeroed, and it first
        // runs 5 s after connecting.
        Object token = stallToken;
        cancelScheduled(token);
        StallTracker stallTracker = this.stall;
        stallTracker.samples.clear();
        stallTracker.sentBytes = 0L;
        stallTracker.receivedBytes = 0L;
        stallSeen = false;
        lastHealthAt = SystemClock.elapsedRealtime();
        postDelayed(token, 5000L, new TunnelCommand(this, 6));
    }

    /**
     * Posts action for immediate execution on the worker thread, wrapped in a TunnelRunnable. No
     * token is attached, so cancelScheduled cannot remove it.
     */
    public final void postNow(Function0 action) {
        handler.post(new TunnelRunnable(this, action, 0));
    }

    /**
     * Schedules action at an absolute uptime with the token attached. Uptime stops during deep
     * sleep, so a delay can stretch while the device sleeps.
     */
    public final void postDelayed(Object token, long delayMs, Function0 action) {
        TunnelRunnable runnable = new TunnelRunnable(this, action, 1);
        long at = SystemClock.uptimeMillis() + delayMs;
        handler.postAtTime(runnable, token, at);
    }

    /**
     * Schedules the next connect after a cycle or TUN failure. It uses the same storm limit and
     * backoff as autoReconnect but does not stop an engine or move nodeIndex. Example: with
     * autoCycles at 7, a counted retry makes it 8 and still schedules; the next call sees 8 and
     * calls stopStorm.
     */
    public final void retryAfterFail(String code, String message) {
        if (this.autoCycles >= 8) {
            stopStorm(code);
            return;
        }
        String uplinkKind = TunnelHelper.uplinkKind(appContext());
        boolean counted = cycleCounts();
        if (counted) {
            this.autoCycles++;
        }
        int step = this.backoffIndex;
        int[] delays = RETRY_DELAYS_S;
        int delayIndex = step < delays.length ? step : delays.length - 1;
        this.backoffIndex = step + 1;
        long delayMs = 1000L * delays[delayIndex];
        // The log notes an uncounted cycle together with its uplink kind, or notes that an
        // unvalidated network still counted because direct reach was proven.
        String suffix = !counted ? ", не в счёт: uplink=".concat(uplinkKind)
                : uplinkKind.equals("unvalidated")
                ? ", в счёт: система сеть не подтвердила, но интернет доказан"
                : "";
        VpnLog.log("retry in " + delayMs + "ms after " + code + " (auto-cycle " + this.autoCycles + "/8" + suffix + ") "
                + app.network.NetworkMonitor.getNetworkSummary(appContext()), "info");
        publishState(this, ConnectionStatus.CONNECTING, VpnStage.CORE_UP, code, message, null, delayMs, 208);
        Object token = connectToken;
        cancelScheduled(token);
        postDelayed(token, delayMs, new DisconnectTask(this, code, 1));
    }

    /**
     * Samples the engine byte counters every 5 s to spot a tunnel that sends traffic but gets
     * almost nothing back, and forces a health check when it does. Each sample holds uptime, rx
     * and tx. It runs only while running is true, the state is CONNECTED and an engine is present.
     */
    public final void stallCheck() {
        ConnectionStatus connected = ConnectionStatus.CONNECTED;
        if (running && state == connected) {
            app.core.XrayController current = engine;
            if (current != null) {
                long now = SystemClock.uptimeMillis();
                TunnelStats stats = current.getStats();
                if (stats != null) {
                    StallTracker tracker = this.stall;
                    long rx = stats.rxBytes;
                    long tx = stats.txBytes;
                    e4.i_2 samples = tracker.samples;
                    Object last;
                    if (samples.isEmpty()) {
                        last = null;
                    } else {
                        last = samples.get(samples.size() - 1);
                    }
                    long[] previous = (long[]) last;
                    // counters went backwards: the engine restarted, start a new window
                    if (previous != null && (rx < previous[1] || tx < previous[2] || now < previous[0])) {
                        samples.clear();
                    }
                    samples.addLast(new long[]{now, rx, tx});
                    // Leading samples are dropped while the second sample is at least 15 s old.
                    // The oldest kept sample is then the newest one at least 15 s back, if any.
                    // Example with samples at 0, 5, 10 and 15 s: at 15 s the sample from 5 s is
                    // only 10 s old, so the window starts at 0.
                    while (samples.d >= 2 && now - ((long[]) samples.get(1))[0] >= 15000L) {
                        samples.removeFirst();
                    }
                    if (samples.isEmpty()) {
                        throw new NoSuchElementException("ArrayDeque is empty.");
                    }
                    long[] oldest = (long[]) samples.get(0);
                    // Worked check once the window spans 15 s: sent 4000 and received 900 give a
                    // threshold of max(1000, 1000) = 1000, so 900 counts as a stall. Sent 8000 and
                    // received 2500 exceed the threshold of 2000 and do not. A stall also needs at
                    // least 1500 bytes sent and 30 s since the last stall trigger.
                    long sent = tx - oldest[2];
                    tracker.sentBytes = sent;
                    long received = tracker.receivedBytes = rx - oldest[1];
                    // traffic goes out but hardly anything comes back: check the tunnel now
                    if (now - oldest[0] >= 15000L && sent >= 1500L && received < Math.max(1000L, sent / 4L)
                            && now - lastStallCheck >= 30000L) {
                        // A stall cancels the pending health check and runs one immediately. That
                        // check sees stallSeen and may reconnect, which replaces the engine.
                        lastStallCheck = now;
                        stallSeen = true;
                        cancelScheduled(healthToken);
                        healthCheck();
                    }
                }
                // The sampler is rescheduled only while still connected on the same engine, so a
                // reconnect triggered above ends this sampling loop. onConnected starts a new one.
                if (running && state == connected && engine == current) {
                    postDelayed(stallToken, 5000L, new TunnelCommand(this, 8));
                }
            }
        }
    }

    /**
     * Gives up after the cycle limit. It records the node count and the cycle count for
     * diagnostics, clears running and the desired state, tears down, and publishes a terminal
     * ERROR.
     */
    public final void stopStorm(String reason) {
        VpnLog.log("reconnect storm stopped after " + this.autoCycles + " cycles (" + reason + ")", "info");
        TunnelConfig config = this.config;
        List nodes;
        int size;
        if (config != null && (nodes = config.nodes) != null) {
            size = nodes.size();
        } else {
            size = 0;
        }
        TunnelHelper.totalNodes = size;
        TunnelHelper.cycles = this.autoCycles;
        storming = true;
        // With running false, cycleSuperseded and healthSuperseded report every cycle or probe
        // still in progress as overtaken.
        running = false;
        TunnelHelper.storeDesired(appContext(), false);
        teardown("storm");
        publishState(this, ConnectionStatus.ERROR, null, "reconnect_storm_stopped",
                "Не удалось восстановить соединение", null, 0L, 178);
        TunnelHelper.storeStopState(appContext(), "reconnect_storm_stopped", "Не удалось восстановить соединение");
        SessionTracker.endSeries(appContext(), "storm_stopped", reason);
    }

    /**
     * Releases what the connection holds. It cancels the health, stall and network callbacks,
     * clears failure tracking, stops the engine, ends the engine session when a factory exists,
     * and closes the TUN. connectToken is not cancelled here. The engine is stopped before the TUN
     * is closed.
     */
    public final void teardown(String reason) {
        cancelScheduled(healthToken);
        cancelScheduled(stallToken);
        cancelScheduled(networkToken);
        currentNode = null;
        pendingFailure = null;
        firstFailAt = 0L;
        netFailSince = 0L;
        silentSuspected = false;
        TunnelHelper.coreAlive = null;
        app.core.XrayController current = engine;
        if (current != null) {
            stopEngine(current, reason);
        }
        engine = null;
        Context context = appContext();
        if (TunnelHelper.engineFactory != null) {
            try {
                CoreEngineFactory.endSession(context.getApplicationContext());
            } catch (Throwable t) {
                VpnLog.logError("engine session end failed", t);
            }
        }
        // The TUN is closed only when tunUp is set. tunFd is zeroed in every case, so startConnect
        // sees no adapter.
        if (tunUp) {
            this.service.closeTun(reason);
            tunUp = false;
        }
        tunFd = 0;
    }

    /**
     * Re-verifies the tunnel after a network change. A success resets the failure state and
     * restarts the health schedule, and two real failures in a row reconnect with cause
     * net_change. Example: a first failure sets netVerifyCount to 1 and rechecks in 3 s, and a
     * second real failure reconnects; a failure during sleep neither counts nor clears the count.
     */
    public final void networkVerify() {
        if (running && state == ConnectionStatus.CONNECTED) {
            app.core.XrayController current = engine;
            if (current != null) {
                int gen = generation.get();
                long startedAt = SystemClock.elapsedRealtime();
                ProbeResult probe = runProbe(current.socksPort, 9500L, current.configUser, current.configPass,
                        new StateCheck(this, gen, 3));
                // Same test as healthSuperseded, written inline.
                if (running && generation.get() == gen) {
                    TunnelStatus status = TunnelStateHolder.status;
                    TunnelHelper.recordProbeResult(status.nodeTag, probe, 1, status.nodeNet);
                    if (probe.byName) {
                        VpnLog.log("probe: закреплённый адрес 203.0.113.10 молчит, имя check.service.example ответило — цель переехала",
                                "warn");
                    }
                    if (probe.isOk()) {
                        VpnLog.log("network verify ok " + probe.elapsedMs + "ms"
                                + (netVerifyCount > 0 ? " (со второй проверки)" : ""), "info");
                        netVerifyCount = 0;
                        netFailSince = 0L;
                        // connectedSince restarts here, so later up_s values count from the
                        // verified network change.
                        connectedSince = SystemClock.elapsedRealtime();
                        healthFails = 0;
                        firstFailAt = 0L;
                        silentSuspected = false;
                        scheduleHealth(this);
                        return;
                    }
                    if (!probe.isSlowFailure() && netVerifyCount != 0) {
                        netVerifyCount = 0;
                        VpnLog.log("network verify fail " + probe.code + probe.formatDetails()
                                + " — второй раз подряд, переподключаемся", "info");
                        // The pending switch keeps the time of the first failed verify, or this
                        // probe's start when none was recorded. The reconnect reason is the probe
                        // code with the prefix net_change_.
                        String detail = probe.code.equals("probe_timeout") ? "tunnel_silent" : "unknown";
                        long since = netFailSince;
                        long failSince = since > 0L ? since : startedAt;
                        TunnelNode lost = currentNode;
                        if (lost != null && pendingFailure == null) {
                            pendingFailure = new PendingSwitch(lost, "net_change", detail, failSince);
                        }
                        netFailSince = 0L;
                        autoReconnect("net_change_".concat(probe.code), "Сеть сменилась, восстанавливаем");
                        return;
                    }
                    if (!probe.isSlowFailure()) {
                        netVerifyCount++;
                        netFailSince = startedAt;
                    }
                    VpnLog.log("network verify fail " + probe.code + probe.formatDetails()
                            + (probe.isSlowFailure() ? " slept_ms=" + probe.sleptMs : "") + " — перепроверим через 3 с",
                            "info");
                    // The recheck in 3 s replaces any pending network verify.
                    Object token = networkToken;
                    cancelScheduled(token);
                    postDelayed(token, 3000L, new TunnelCommand(this, 7));
                }
            }
        }
    }
}
