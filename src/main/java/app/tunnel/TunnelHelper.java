/*
 * Keeps the VPN tunnel's durable state in private SharedPreferences, reads platform connectivity,
 * telephony and always-on settings, and turns tunnel state into a status map and a foreground
 * notification. Probe outcomes are published through static volatile fields: recordProbeResult
 * writes them, and diagnosticFacts and describeStatus read them back. Tunnel probing starts in
 * probeTunnel, which repeats probeRound on a four-thread pool. Each round races a primary
 * TunnelProbe against a fallback that starts later, and roundResult summarises both lanes.
 * socksConnect, readFully, readHttpResponse and writeHttpGet are the byte-level SOCKS5 and HTTP
 * steps for such probes.
 */
package app.tunnel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.welbelix.app.MainActivity;
import ru.welbelix.app.R;
import ru.welbelix.app.core.CoreEngineFactory;
import ru.welbelix.app.vpn.WelbelixVpnService;

import app.thread.NamedThreadFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

/** Static helpers of the tunnel service: stored state, diagnostics, notification and SOCKS probing. */
public abstract class TunnelHelper {
    /**
     * Preferences file for the desired flag, config, stop record, consent and always-on flag.
     * Every reader and writer here opens it through the application context with MODE_PRIVATE.
     */
    static final String PREF_FILE = "welbelix.tunnel";
    /** Stored tunnel config JSON. */
    static final String PREF_CONFIG = "config";
    private static final String PREF_DESIRED = "desired";
    /**
     * Name of a separate preferences file, used only by rememberNode, so remembered nodes never
     * share keys with the tunnel state above.
     */
    static final String PREF_NODE_MEMORY = "welbelix.node_memory";
    static final String PREF_ALWAYS_ON_SELF = "alwaysOnSelf";
    private static final String PREF_STOP_CODE = "stopCode";
    private static final String PREF_STOP_MESSAGE = "stopMessage";
    private static final String PREF_STOP_CLEAN = "stopClean";
    private static final String PREF_STOP_LAUNCH_SEQ = "stopLaunchSeq";
    private static final String PREF_CONSENT_GRANTED = "consentGranted";
    private static final String PREF_CONSENT_AT_MS = "consentAtMs";

    // ─── engine factory reflection ───

    public static volatile CoreEngineFactory engineFactory;
    /**
     * Set before the first lookup attempt in findEngineFactory, so a failed lookup is not retried.
     * Only engineFactory holds a successful result.
     */
    public static volatile boolean engineLookupDone;

    // physical uplink + core-probe facts

    private static final long FACTS_DIRECT_FRESH_MS = 5 * 60_000L;

    /**
     * Shared probe facts. recordProbeResult writes them, and diagnosticFacts and describeStatus
     * read them. A null Boolean means unknown: it is left out of the facts map and printed as ? in
     * the status line. Empty strings and zero counters are likewise left out.
     */
    public static volatile Boolean coreAlive;
    public static volatile Boolean tunnelOk;
    public static volatile String probeCode = "";
    public static volatile String probeVerdict = "";
    public static volatile String coreCode = "";
    public static volatile int coreHttpStatus;
    public static volatile String nodeTag = "";
    public static volatile String nodeNet = "";
    public static volatile int triedNodes;
    public static volatile int totalNodes;
    public static volatile int cycles;
    /**
     * directOkAtMs is an elapsedRealtime mark. freshDirectOk reports directOk only while that mark
     * is no more than FACTS_DIRECT_FRESH_MS (five minutes) old.
     */
    public static volatile Boolean directOk;
    public static volatile long directOkAtMs;
    /**
     * Set by postNotification the first time it sees notifications disabled, so the warning is
     * logged at most once while the process lives.
     */
    public static volatile boolean notificationsOffLogged;
    public static volatile e4.a_2 recentEvents;
    public static v4.e_2 pattern;
    public static long patternCheckedAtMs;

    // ─── pending VPN consent request (VpnController.requestConsent, answered in MainActivity) ───

    /** Receives the consent outcome ("granted", "denied", "always_on_foreign", "aborted") and the dialog time. */
    public interface ConsentSink {
        void onResult(String outcome, long elapsedMs);
    }

    public static volatile ConsentSink consentSink;
    /** elapsedRealtime when the consent dialog was started, 0 when none is pending. */
    public static volatile long consentAskedAtMs;
    /** Socket protector of the running service (set in WelbelixVpnService.onCreate), used by the core's dialer. */
    public static volatile Object socketProtector;

    // ─── stop classification ───

    public static final String[] KNOWN_FAILURE_CODES = {"core_start_fail", "service_killed", "core_config_invalid",
            "core_crash", "all_nodes_failed", "engine_missing", "tun failed",
            "tun bridge: \u0441\u0442\u0430\u0440\u0442 \u043e\u0442\u043a\u0430\u0437\u0430\u043b", "establish",
            "reconnect storm stopped", "revoked", "supervisor crashed", "startForeground failed"};

    public static final String[] SOFT_FAILURE_CODES = {"node_probe_fail", "health fail", "network verify fail",
            "auto reconnect", ""};

    // ─── stored tunnel state ───

    public static void storeDesired(Context context, boolean desired) {
        // commit() writes synchronously, so the flag is on disk before the method returns. A
        // failure is only logged; the caller gets no signal and the old value stays stored.
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_DESIRED, desired).commit();
        } catch (Throwable error) {
            VpnLog.logError("store desired write", error);
        }
    }

    /**
     * One commit stores the code, the message, the wall-clock time, the clean flag (always true
     * here) and the current ServiceJournal.launchSeq. readStopInfo reports that stored launchSeq
     * next to the open run's launchSeq so a stop can be matched to its start.
     */
    public static void storeStopState(Context context, String code, String message) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_STOP_CODE, code)
                    .putString(PREF_STOP_MESSAGE, message)
                    .putLong("", System.currentTimeMillis())
                    .putBoolean(PREF_STOP_CLEAN, true)
                    .putInt(PREF_STOP_LAUNCH_SEQ, ServiceJournal.launchSeq)
                    .commit();
        } catch (Throwable error) {
            VpnLog.logError("store stop write", error);
        }
    }

    /**
     * Stores the answer and its wall-clock time in the same commit, so the two always describe the
     * same decision. A later call overwrites both.
     */
    public static void storeConsent(Context context, boolean granted) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_CONSENT_GRANTED, granted)
                    .putLong(PREF_CONSENT_AT_MS, System.currentTimeMillis())
                    .commit();
        } catch (Throwable error) {
            VpnLog.logError("store consent write", error);
        }
    }

    /** Records that the system started this app as the always-on VPN (or that it no longer is). */
    public static void setAlwaysOnSelf(Context context, boolean self) {
        // Once this key is written, readAlwaysOnSelf returns the stored value instead of null. A
        // stored true makes isAlwaysOnLockdown answer FALSE.
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_ALWAYS_ON_SELF, self).commit();
        } catch (Throwable error) {
            VpnLog.logError("store alwaysOn self write", error);
        }
    }

    // ─── Always-on override detection ───

    public static Boolean readAlwaysOnSelf(Context context) {
        // Three-valued result. It is null when the key was never written or reading failed,
        // otherwise the stored boolean. contains() is checked first because getBoolean alone
        // cannot tell an absent key from false.
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            return prefs.contains(PREF_ALWAYS_ON_SELF)
                    ? prefs.getBoolean(PREF_ALWAYS_ON_SELF, false) : null;
        } catch (Throwable error) {
            VpnLog.logError("store alwaysOn read", error);
            return null;
        }
    }

    /** Any active VPN network that is not this process. */
    public static Boolean hasVpnExceptSelf(Context context) {
        // Scans every network, not only the default one, so one foreign VPN is enough for true.
        // From API 30 ownership compares the owner UID with this process's UID. Below API 30 each
        // VPN counts as this app's while WelbelixVpnService.running is set, and as foreign
        // otherwise. Any exception yields null.
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean found = false;
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                boolean ours;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ours = caps.getOwnerUid() == android.os.Process.myUid();
                } else {
                    ours = WelbelixVpnService.running;
                }
                if (!ours) found = true;
            }
            return found;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Any active VPN network; below API 30 the owner is unknown and every VPN counts. */
    public static Boolean hasVpnTransport(Context context) {
        // Unlike hasVpnExceptSelf, this ignores WelbelixVpnService.running. From API 30 only
        // networks owned by this process's UID are skipped. An exception anywhere in the scan
        // gives null.
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean found = false;
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && caps.getOwnerUid() == android.os.Process.myUid()) {
                    continue;
                }
                found = true;
            }
            return found;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** TRUE only when a lockdown always-on VPN of another app is confirmed, otherwise FALSE or null. */
    public static Boolean isAlwaysOnLockdown(Context context) {
        // Self-set always-on wins regardless of global lockdown.
        Boolean settingsOverride = readAlwaysOnSelf(context);
        // A stored true from setAlwaysOnSelf returns FALSE without reading Settings.Secure. A
        // stored false, or no stored value, falls through to the system setting.
        if (Objects.equals(settingsOverride, true)) {
            return Boolean.FALSE;
        }
        Boolean lockdown;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Reads the secure setting directly. Only the value 1 counts as lockdown; any other
            // stored value gives false.
            lockdown = Settings.Secure.getInt(resolver,
                    "always_on_vpn_lockdown") == 1;
        } catch (Settings.SettingNotFoundException ignored) {
            // Setting absent: no always-on at all.
            lockdown = Boolean.FALSE;
        } catch (Throwable ignored) {
            // Secure denied: undecidable.
            lockdown = null;
        }
        // This path returns only TRUE or null. A confirmed false and an undecidable read both
        // become null, so FALSE comes only from the self-set override above.
        return lockdown != null && lockdown ? Boolean.TRUE : null;
    }

    /**
     * Defaults to false both when the key is absent and when the read fails. A fresh install or an
     * unreadable store therefore reads as not wanted.
     */
    public static boolean readDesired(Context context) {
        try {
            return context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .getBoolean(PREF_DESIRED, false);
        } catch (Throwable error) {
            VpnLog.logError("store desired read", error);
            return false;
        }
    }

    /** Durable stop facts and service snapshot. */
    public static Map<String, Object> readStopInfo(Context context) {
        // Combines the durable stop record from preferences with the in-memory
        // SessionTracker.lastRun and ServiceJournal fields. lastRun is read once into run, so
        // every run field comes from the same record. Each field is type-checked and replaced by
        // an empty or zero default when it is missing or has another type.
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            Object run = SessionTracker.lastRun;
            String code = prefs.getString(PREF_STOP_CODE, "");
            String message = prefs.getString(PREF_STOP_MESSAGE, "");
            Object runId = run != null ? ((Map) run).get("runId") : null;
            Object runStartedAt = run != null ? ((Map) run).get("startedAtMs") : null;
            Object runStartedBy = run != null ? ((Map) run).get("startedBy") : null;
            Object runLaunchSeq = run != null ? ((Map) run).get("launchSeq") : null;
            // pairMissing is true whenever a run record is still open. serviceRunning, sessionId
            // and launchSeq are live in-memory values, not stored ones.
            return e4.x_2.Z(
                    new d4.c_2("code", code == null ? "" : code),
                    new d4.c_2("message", message == null ? "" : message),
                    new d4.c_2("", prefs.getLong("", 0L)),
                    new d4.c_2("clean", prefs.getBoolean(PREF_STOP_CLEAN, true)),
                    new d4.c_2("desired", prefs.getBoolean(PREF_DESIRED, false)),
                    // An open run record means its stop counterpart was never written.
                    new d4.c_2("pairMissing", run != null),
                    new d4.c_2("runId", runId instanceof String ? (String) runId : ""),
                    new d4.c_2("runStartedAtMs", runStartedAt instanceof Long ? (Long) runStartedAt : 0L),
                    new d4.c_2("runStartedBy", runStartedBy instanceof String ? (String) runStartedBy : ""),
                    new d4.c_2("runLaunchSeq", runLaunchSeq instanceof Integer ? (Integer) runLaunchSeq : 0),
                    new d4.c_2("stopLaunchSeq", prefs.getInt(PREF_STOP_LAUNCH_SEQ, 0)),
                    new d4.c_2("serviceRunning", WelbelixVpnService.running),
                    new d4.c_2("sessionId", ServiceJournal.sessionId),
                    new d4.c_2("launchSeq", ServiceJournal.launchSeq));
        } catch (Throwable error) {
            VpnLog.logError("store stop read", error);
            // Fallback when preferences cannot be read. It uses the same fourteen keys with
            // default values but still reports the live service fields, so callers see the same
            // key set in both branches.
            return e4.x_2.Z(
                    new d4.c_2("code", ""), new d4.c_2("message", ""), new d4.c_2("", 0L),
                    new d4.c_2("clean", true), new d4.c_2("desired", false),
                    new d4.c_2("pairMissing", false),
                    new d4.c_2("runId", ""), new d4.c_2("runStartedAtMs", 0L),
                    new d4.c_2("runStartedBy", ""), new d4.c_2("runLaunchSeq", 0),
                    new d4.c_2("stopLaunchSeq", 0),
                    new d4.c_2("serviceRunning", WelbelixVpnService.running),
                    new d4.c_2("sessionId", ServiceJournal.sessionId),
                    new d4.c_2("launchSeq", ServiceJournal.launchSeq));
        }
    }

    /**
     * Returns null on a read failure, on a missing or empty string, or on JSON that does not
     * parse. Callers cannot and need not tell these cases apart.
     */
    public static TunnelConfig readStoredConfig(Context context) {
        String raw;
        try {
            raw = context.getApplicationContext()
                    .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .getString(PREF_CONFIG, null);
        } catch (Throwable error) {
            VpnLog.logError("store config read", error);
            return null;
        }
        return raw == null || raw.length() == 0
                ? null : parseConfigSafe(raw);
    }

    /**
     * Catches every Throwable from parsing and building the config and returns null. The log line
     * carries only the error class and the input length, never the config text.
     */
    public static TunnelConfig parseConfigSafe(String json) {
        try {
            return parseConfig(new JSONObject(json));
        } catch (Throwable error) {
            VpnLog.log("config parse failed: "
                    + error.getClass().getSimpleName() + " (" + json.length() + "", "warn");
            return null;
        }
    }

    /** Builds the tunnel config from its JSON form; nodes without a core config are skipped. */
    public static TunnelConfig parseConfig(JSONObject json) {
        // Entries that are not JSON objects are skipped. A node with an empty coreConfig is built
        // but not added, and kept nodes keep their array order. Example: [{tag:a,coreConfig:x}, 7,
        // {tag:b}] keeps only a.
        ArrayList<TunnelNode> nodes = new ArrayList<>();
        JSONArray nodesJson = json.optJSONArray("nodes");
        if (nodesJson != null) {
            for (int i = 0; i < nodesJson.length(); i++) {
                JSONObject nodeJson = nodesJson.optJSONObject(i);
                if (nodeJson == null) continue;
                String coreConfig;
                TunnelNode node = new TunnelNode(
                        nodeJson.optString("tag", ""),
                        nodeJson.optString("variant", ""),
                        nodeJson.optString("", ""),
                        nodeJson.optString("net", ""),
                        coreConfig = nodeJson.optString("coreConfig", ""));
                if (coreConfig.length() > 0) nodes.add(node);
            }
        }
        // LinkedHashMap keeps the texts in the order the JSON keys are iterated. Keys whose value
        // is empty or not a string-convertible value are dropped.
        Map<String, String> texts = new LinkedHashMap<>();
        JSONObject textsJson = json.optJSONObject("texts");
        if (textsJson != null) {
            Iterator<String> keys = textsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = textsJson.optString(key, "");
                if (value.length() > 0) texts.put(key, value);
            }
        }
        TunnelConfig defaults = new TunnelConfig();
        // Numeric fields are clamped rather than rejected: the first one (default 1500) to
        // 576..9000, ipv4Prefix to 1..32 and ipv6Prefix to 1..128. Example: ipv4Prefix 40 becomes
        // 32 and ipv6Prefix 0 becomes 1. A missing sessionName takes the value of a default
        // TunnelConfig.
        return new TunnelConfig(nodes,
                RangesKt.coerceIn(json.optInt("", 1500), 576, 9000),
                json.optString("ipv4", ""),
                RangesKt.coerceIn(json.optInt("ipv4Prefix", 30), 1, 32),
                json.optBoolean("ipv6Lever", false),
                json.optString("ipv6", ""),
                RangesKt.coerceIn(json.optInt("ipv6Prefix", 126), 1, 128),
                json.optString("dns", ""),
                json.optString("sessionName", defaults.sessionName),
                json.optBoolean("coreDebugLog", false),
                jsonToStringList(json.optJSONArray("allowedApps")),
                jsonToStringList(json.optJSONArray("disallowedApps")),
                texts,
                json.optString("switch", ""),
                json.optString("", ""));
    }

    /**
     * A null array gives the shared immutable empty list; otherwise the result is a new mutable
     * list. optString converts non-string items, and empty results are skipped.
     */
    public static List<String> jsonToStringList(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (value.length() > 0) result.add(value);
        }
        return result;
    }

    /** Milliseconds spent in deep sleep since the given uptime and elapsed-realtime marks. */
    public static final long sleptMs(long uptimeStart, long elapsedStart) {
        // elapsedRealtime keeps counting in deep sleep and uptimeMillis does not, so the gap
        // between their deltas is time spent asleep. Example: elapsed grew by 10000 and uptime by
        // 7000, so the result is 3000. A negative difference is clamped to 0.
        return Math.max(0L, SystemClock.elapsedRealtime() - elapsedStart
                - (SystemClock.uptimeMillis() - uptimeStart));
    }

    public static HashMap<String, Object> buildStatus(TunnelStatus state, Long connectedForMs, Long rxBytes,
            Long txBytes, Integer proxyPort, Map extras, String proxyUser, String proxyPass) {
        // Optional entries are added only when they hold a usable value, and later steps may
        // overwrite earlier ones. The order therefore is: stage, failure, counters, proxy, extras,
        // then node fields.
        String label = state.nodeLap;
        String variant = state.nodeVariant;
        String net = state.nodeNet;
        String tag = state.nodeTag;
        String detail = state.code;
        HashMap<String, Object> status = new HashMap<>(20);
        ConnectionStatus stage = state.stage;
        String stageName;
        // Dispatches on the ConnectionStatus ordinal, so reordering that enum changes the names.
        // Ordinal 1 becomes preparing while the step is CONSENT, and connecting otherwise.
        switch (stage.ordinal()) {
            case 0:
                stageName = "idle";
                break;
            case 1:
                stageName = state.step == VpnStage.CONSENT ? "preparing" : "connecting";
                break;
            case 2:
                stageName = "connected";
                break;
            case 3:
                stageName = "stopping";
                break;
            case 4:
                stageName = "failed";
                break;
            default:
                throw new a0.c_2();
        }
        status.put("stage", stageName);
        // Map the raw failure detail onto a coarse failure class.
        String failure;
        // Order matters because several tests match prefixes: core_cfg_ and core_net_ are checked
        // before the broader core_. Example: core_cfg_bad gives config_rejected, core_net_dns
        // gives probe_failed, core_exit gives core_start_failed, and an unmatched detail gives
        // unknown. Only the ERROR stage gets a failure entry.
        if (stage != ConnectionStatus.ERROR) {
            failure = null;
        } else if (Objects.equals(detail, "consent_required") || Objects.equals(detail, "consent_denied")) {
            failure = "consent_denied";
        } else if (Objects.equals(detail, "always_on_foreign")) {
            failure = "always_on_foreign";
        } else if (Objects.equals(detail, "vpn_revoked")) {
            failure = "revoked";
        } else if (Objects.equals(detail, "no_config")) {
            failure = "no_config";
        } else if (Objects.equals(detail, "foreground_denied")) {
            failure = "foreground_denied";
        } else if (Objects.equals(detail, "config_rejected")) {
            failure = "config_rejected";
        } else if (Objects.equals(detail, "service_killed")) {
            failure = "service_killed";
        } else if (Objects.equals(detail, "no_network")) {
            failure = "no_network";
        } else if (Objects.equals(detail, "tun_failed") || detail.startsWith("tun_bridge_")) {
            failure = "tun_setup_failed";
        } else if (detail.equals("no_socks") || detail.startsWith("socks_")) {
            failure = "core_start_failed";
        } else if (detail.startsWith("core_cfg_")) {
            failure = "config_rejected";
        } else if (detail.startsWith("core_net_")) {
            failure = "probe_failed";
        } else if (detail.startsWith("core_") || detail.equals("engine_missing")) {
            failure = "core_start_failed";
        } else if (detail.equals("all_nodes_failed")
                || detail.equals("node_probe_fail")
                || detail.equals("reconnect_storm_stopped")
                || detail.startsWith("probe_")
                || detail.startsWith("net_change_")) {
            failure = "probe_failed";
        } else {
            failure = "unknown";
        }
        if (failure != null) {
            status.put("failure", failure);
        }
        if (detail.length() > 0) {
            status.put("detail", detail);
        }
        // Null or negative byte counts and durations are treated as unknown and left out. Zero is
        // kept.
        if (connectedForMs != null && connectedForMs >= 0L) {
            status.put("connectedForMs", connectedForMs);
        }
        if (rxBytes != null && rxBytes >= 0L) {
            status.put("rxBytes", rxBytes);
        }
        if (txBytes != null && txBytes >= 0L) {
            status.put("txBytes", txBytes);
        }
        // The port is kept only within 1..65535. Credentials are added only with a valid port and
        // only when both user and password are non-empty, so half a credential pair is never
        // published.
        if (proxyPort != null) {
            int port = proxyPort;
            if (1 <= port && port < 65536) {
                status.put("proxyPort", proxyPort);
                if (proxyUser.length() > 0 && proxyPass.length() > 0) {
                    status.put("proxyUser", proxyUser);
                    status.put("proxyPass", proxyPass);
                }
            }
        }
        int attempt = state.attempt;
        if (attempt > 0) {
            status.put("attempt", attempt);
        }
        int reconnects = state.nodeTry;
        if (reconnects > 0) {
            status.put("", reconnects);
        }
        // A retry delay of 0 is included; only a negative value is left out.
        long retryInMs = state.retryInMs;
        if (retryInMs >= 0L) {
            status.put("", retryInMs);
        }
        if (state.stormStopped) {
            status.put("stormStopped", Boolean.TRUE);
        }
        // Caller extras are copied after the built-in entries, so an extra with the same key
        // replaces them. A null value is skipped rather than removing the existing entry.
        for (Object item : extras.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                status.put(key, value);
            }
        }
        // Node fields are written after the extras and replace them. When a tag is present,
        // nodeNet is set from the state or removed even if an extra supplied it, so tag and net
        // come from the same node. Without a tag, an extra nodeNet is kept.
        if (tag.length() > 0) {
            status.put("nodeTag", tag);
            if (net.length() > 0) {
                status.put("nodeNet", net);
            } else {
                status.remove("nodeNet");
            }
        }
        if (variant.length() > 0) {
            status.put("nodeVariant", variant);
        }
        if (label.length() > 0) {
            status.put("", label);
        }
        return status;
    }

    /** SOCKS5 CONNECT over an open socket; returns an error code or null on success. */
    public static String socksConnect(Socket socket, String host, String ip, int port, String user, String pass)
            throws IOException {
        // SOCKS5 greeting as in RFC 1928: version 5, then the offered methods. No-auth (0) is
        // offered alone, or together with username/password (2) when both credentials are
        // non-empty. The server must choose 0, or 2 only when credentials were offered.
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        boolean withAuth = user.length() > 0 && pass.length() > 0;
        if (withAuth) {
            out.write(new byte[]{5, 2, 0, 2});
        } else {
            out.write(new byte[]{5, 1, 0});
        }
        out.flush();
        byte[] greeting = new byte[2];
        // readFully returns false on end of stream or on any read error, and both are reported as
        // a handshake failure.
        if (!readFully(in, greeting) || greeting[0] != 5) {
            return "socks_handshake";
        }
        byte method = greeting[1];
        if (method != 0) {
            if (method != 2 || !withAuth) {
                return "socks_handshake";
            }
            // Username/password subnegotiation from RFC 1929: version 1, length-prefixed user,
            // then length-prefixed password. Each length fits in one byte, hence the 255 limit.
            // Example: user ab with pass xyz gives 1,2,a,b,3,x,y,z, eight bytes. Only the status
            // byte of the reply is checked, and non-zero means socks_auth.
            Charset charset = v4.a_2.a;
            byte[] userBytes = user.getBytes(charset);
            byte[] passBytes = pass.getBytes(charset);
            if (userBytes.length > 255 || passBytes.length > 255) {
                return "socks_handshake";
            }
            byte[] auth = new byte[userBytes.length + 3 + passBytes.length];
            auth[0] = 1;
            auth[1] = (byte) userBytes.length;
            System.arraycopy(userBytes, 0, auth, 2, userBytes.length);
            auth[userBytes.length + 2] = (byte) passBytes.length;
            System.arraycopy(passBytes, 0, auth, userBytes.length + 3, passBytes.length);
            out.write(auth);
            out.flush();
            byte[] authReply = new byte[2];
            if (!readFully(in, authReply)) {
                return "socks_handshake";
            }
            if (authReply[1] != 0) {
                return "socks_auth";
            }
        }
        // Dotted IPv4 literal, or null to send the host name instead.
        byte[] address = null;
        if (ip.length() != 0) {
            List parts = v4.g_2.L(ip, new char[]{'.'});
            if (parts.size() == 4) {
                address = new byte[4];
                for (int index = 0; index < 4; index++) {
                    String part = (String) parts.get(index);
                    int value = -1;
                    if (part.length() > 0 && part.length() <= 3) {
                        value = 0;
                        for (int pos = 0; pos < part.length(); pos++) {
                            char ch = part.charAt(pos);
                            if (ch < '0' || ch > '9') {
                                value = -1;
                                break;
                            }
                            value = value * 10 + (ch - '0');
                        }
                    }
                    if (value < 0 || value > 255) {
                        address = null;
                        break;
                    }
                    address[index] = (byte) value;
                }
            }
        }
        // Bytes left after the reply header: IPv4 bound address and port by default.
        int skip = 6;
        // CONNECT request layout: VER 5, CMD 1, RSV 0, ATYP, address, then the port in network
        // byte order. ATYP 1 carries four address bytes and ATYP 3 a length-prefixed name.
        // Example: port 443 is written as 0x01, 0xBB.
        byte[] request;
        if (address != null) {
            request = new byte[10];
            request[3] = 1;
            System.arraycopy(address, 0, request, 4, 4);
            request[8] = (byte) (port >> 8 & 0xff);
            request[9] = (byte) (port & 0xff);
        } else {
            byte[] hostBytes = host.getBytes(v4.a_2.b);
            // A domain name must be 1..255 bytes because its length travels in a single byte.
            if (hostBytes.length == 0 || hostBytes.length > 255) {
                return "socks_handshake";
            }
            request = new byte[hostBytes.length + 7];
            request[3] = 3;
            request[4] = (byte) hostBytes.length;
            System.arraycopy(hostBytes, 0, request, 5, hostBytes.length);
            request[hostBytes.length + 5] = (byte) (port >> 8 & 0xff);
            request[hostBytes.length + 6] = (byte) (port & 0xff);
        }
        request[0] = 5;
        request[1] = 1;
        request[2] = 0;
        out.write(request);
        out.flush();
        // The reply header is VER, REP, RSV, ATYP, and only REP 0 is success. The bound address is
        // then drained so the stream is left at the first tunnelled byte: 4+2 bytes for IPv4,
        // length+2 for a name (a 10-byte name means 12), and 16+2 for IPv6. An unknown ATYP is a
        // handshake failure; a short read or a non-zero REP ends as socks_refused.
        byte[] reply = new byte[4];
        if (readFully(in, reply)) {
            if (reply[0] != 5) {
                return "socks_handshake";
            }
            if (reply[1] == 0) {
                byte addressType = reply[3];
                if (addressType != 1) {
                    if (addressType == 3) {
                        byte[] nameLength = new byte[1];
                        if (!readFully(in, nameLength)) {
                            return "socks_refused";
                        }
                        skip = (nameLength[0] & 0xff) + 2;
                    } else {
                        if (addressType != 4) {
                            return "socks_handshake";
                        }
                        skip = 18;
                    }
                }
                if (readFully(in, new byte[skip])) {
                    return null;
                }
            }
        }
        return "socks_refused";
    }

    /** Milliseconds left until the deadline, at least 1. */
    public static final int msUntil(long deadline) {
        // Example: a deadline of 5000 at elapsedRealtime 4200 gives 800, and at 6000 it gives 1
        // rather than a negative number.
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0L) {
            return 1;
        }
        return (int) left;
    }

    /**
     * Maps a nullable Boolean to 1, 0 or ? for the key=value parts built by describeStatus.
     */
    public static String triState(Boolean value) {
        if (Objects.equals(value, Boolean.TRUE)) {
            return "1";
        }
        if (Objects.equals(value, Boolean.FALSE)) {
            return "0";
        }
        if (value != null) {
            throw new a0.c_2();
        }
        return "?";
    }

    public static void postNotification(Context context, TunnelStatus state, TunnelConfig config) {
        // The notification from buildNotification is handed over with the fixed id 1001 on every
        // call. An exception there is logged and returns before the enabled check.
        h.y_2 manager = new h.y_2(context);
        try {
            manager.a(null, 1001, buildNotification(context, state, config));
        } catch (Throwable error) {
            VpnLog.logError("notify failed", error);
            return;
        }
        // The enabled check runs only until a disabled state has been logged once. If the check
        // itself throws, enabled stays true and nothing is logged.
        if (!notificationsOffLogged) {
            boolean enabled = true;
            try {
                enabled = h.t_2.a(manager.b);
            } catch (Throwable ignored) {
            }
            if (!enabled) {
                notificationsOffLogged = true;
                VpnLog.log("notifications off: \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044e \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u044b \u2014 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0441\u043b\u0443\u0436\u0431\u044b \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043d\u0435 \u0432\u0438\u0434\u0438\u0442 (\u043d\u0435\u0442 POST_NOTIFICATIONS)",
                        "warn");
            }
        }
    }

    /** State of the physical (non-VPN) uplink. */
    public static String uplinkKind(Context context) {
        // Only non-VPN networks with the internet capability count. The first validated one
        // returns the validated code at once. Otherwise the result is unvalidated when some
        // internet network exists, none when there is no such network, and unknown when the
        // service is missing or the scan throws.
        ConnectivityManager connectivity;
        try {
            connectivity = context.getApplicationContext().getSystemService(ConnectivityManager.class);
        } catch (Throwable error) {
            VpnLog.logError("facts: connectivity", error);
            connectivity = null;
        }
        String state = "unknown";
        if (connectivity == null) {
            return "unknown";
        }
        try {
            boolean internet = false;
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return "";
                    }
                    internet = true;
                }
            }
            state = internet ? "unvalidated" : "none";
        } catch (Throwable error) {
            VpnLog.logError("facts: uplink", error);
        }
        return state;
    }

    /**
     * Every SOCKS-level code produced by socksConnect, plus no_socks, maps to CORE_FAIL. Any other
     * code, including ones not listed, is TUNNEL_FAIL. probeTunnel stops retrying at the first
     * CORE_FAIL.
     */
    public static Verdict verdictFor(String code) {
        switch (code) {
            case "socks_refused":
            case "socks_unreachable":
            case "socks_auth":
            case "no_socks":
            case "socks_handshake":
                return Verdict.CORE_FAIL;
            default:
                return Verdict.TUNNEL_FAIL;
        }
    }

    public static HashMap<String, Object> diagnosticFacts(Context context) {
        // The uplink kind becomes a Boolean: validated gives true, unvalidated or none give false,
        // and unknown leaves netValidated out. The other facts come from the shared static fields
        // and appear only when known, non-empty or positive. nodeNet appears only together with
        // nodeTag.
        HashMap<String, Object> facts = new HashMap<>(10);
        String uplink = uplinkKind(context);
        Boolean validated;
        switch (uplink) {
            case "":
                validated = Boolean.TRUE;
                break;
            case "unvalidated":
            case "none":
                validated = Boolean.FALSE;
                break;
            default:
                validated = null;
        }
        if (validated != null) {
            facts.put("netValidated", validated);
        }
        Boolean direct = freshDirectOk();
        if (direct != null) {
            facts.put("directOk", direct);
        }
        Boolean alive = coreAlive;
        if (alive != null) {
            facts.put("coreAlive", alive);
        }
        Boolean tunnel = tunnelOk;
        if (tunnel != null) {
            facts.put("tunnelOk", tunnel);
        }
        if (probeCode.length() > 0) {
            facts.put("probeCode", probeCode);
        }
        if (probeVerdict.length() > 0) {
            facts.put("probeVerdict", probeVerdict);
        }
        if (coreCode.length() > 0) {
            facts.put("coreCode", coreCode);
        }
        if (coreHttpStatus > 0) {
            facts.put("coreHttpStatus", coreHttpStatus);
        }
        if (nodeTag.length() > 0) {
            facts.put("nodeTag", nodeTag);
        }
        if (nodeTag.length() > 0 && nodeNet.length() > 0) {
            facts.put("nodeNet", nodeNet);
        }
        if (triedNodes > 0) {
            facts.put("triedNodes", triedNodes);
        }
        if (totalNodes > 0) {
            facts.put("totalNodes", totalNodes);
        }
        if (cycles > 0) {
            facts.put("cycles", cycles);
        }
        return facts;
    }

    public static Notification buildNotification(Context context, TunnelStatus state, TunnelConfig config) {
        // A null config is replaced by a default TunnelConfig so every text lookup below still has
        // an object. Both pending intents are FLAG_IMMUTABLE, which API 31 and later require, and
        // FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        if (config == null) {
            config = new TunnelConfig();
        }
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The action starts WelbelixVpnService with the STOP action and reason notification, so
        // the stop goes through the service rather than the activity.
        Intent stop = new Intent(context, WelbelixVpnService.class);
        stop.setAction("ru.welbelix.app.vpn.STOP");
        stop.putExtra("reason", "notification");
        PendingIntent stopIntent = PendingIntent.getService(context, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        h.i_2 builder = new h.i_2(context, "tunnel");
        builder.e = h.i_2.b(config.text("title"));
        String text;
        // The connecting text is shown only for the first attempt with no retry delay;
        // reconnecting is shown once attempt exceeds 1 or a retry delay is set. Example: attempt 1
        // with retryInMs 0 shows connecting, and attempt 2 shows reconnecting. In the error stage,
        // vpn_revoked and reconnect_storm_stopped get their own texts.
        switch (state.stage.ordinal()) {
            case 0:
                text = config.text("stopped");
                break;
            case 1:
                text = state.attempt <= 1 && state.retryInMs <= 0L
                        ? config.text("connecting") : config.text("reconnecting");
                break;
            case 2:
                text = config.text("connected");
                break;
            case 3:
                text = config.text("stopped");
                break;
            case 4:
                String detail = state.code;
                text = Objects.equals(detail, "vpn_revoked") ? config.text("revoked")
                        : Objects.equals(detail, "reconnect_storm_stopped") ? config.text("storm")
                        : config.text("error");
                break;
            default:
                throw new a0.c_2();
        }
        builder.f = h.i_2.b(text);
        builder.z.icon = R.drawable.ic_stat_welbelix;
        builder.g = contentIntent;
        builder.c(Notification.FLAG_ONGOING_EVENT, true);
        builder.k = false;
        builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.j = -1;
        builder.q = "service";
        String disconnect = config.text("disconnect");
        h.c_2 action = new h.c_2(0, disconnect, stopIntent);
        builder.b.add(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.x = 1;
        }
        return builder.a();
    }

    // ─── remembered working node ───

    /** Node name from a "name\ttimestamp" entry if it is at most three days old, else null. */
    public static String freshNodeName(long now, String entry) {
        // A name is returned only when the tab index is above 0, so an empty name is rejected, and
        // only when savedAt is non-null. The age must lie in 0..259200000 ms, three days
        // inclusive, and a future timestamp is rejected. Example: saved at 1000 and now at
        // 259201000 is accepted; one millisecond later it is not.
        int tab = v4.g_2.D(entry, '\t', 0, 6);
        if (tab > 0) {
            String name = entry.substring(0, tab);
            Long savedAt = v4.n_2.y(entry.substring(tab + 1));
            if (savedAt != null) {
                long age = now - savedAt;
                if (0L <= age && age < 259200001L) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Last direct-connectivity result, if still fresh. */
    public static Boolean freshDirectOk() {
        // directOk is read once into a local, so the value checked is the value returned even if
        // another thread writes meanwhile. The age is measured on elapsedRealtime, which deep
        // sleep does not pause.
        Boolean direct = directOk;
        if (direct != null && SystemClock.elapsedRealtime() - directOkAtMs <= FACTS_DIRECT_FRESH_MS) {
            return direct;
        }
        return null;
    }

    public static String describeStatus(Context context) {
        // uplink, net_validated, core_alive and tunnel_ok are always present, with unknown values
        // shown as ?. The other parts appear only when their fact is known. tried= needs
        // totalNodes above 0 and prints triedNodes against it, for example tried=2/5.
        ArrayList<String> parts = new ArrayList<>(7);
        String uplink = uplinkKind(context);
        parts.add("uplink=".concat(uplink));
        parts.add("net_validated=".concat(uplink.equals("") ? "1" : uplink.equals("unknown") ? "?" : "0"));
        Boolean direct = freshDirectOk();
        if (direct != null) {
            parts.add("direct_ok=".concat(triState(direct)));
        }
        parts.add("core_alive=".concat(triState(coreAlive)));
        parts.add("tunnel_ok=".concat(triState(tunnelOk)));
        if (probeCode.length() > 0) {
            parts.add("probe=".concat(probeCode));
        }
        if (coreCode.length() > 0) {
            parts.add("core=".concat(coreCode));
        }
        if (coreHttpStatus > 0) {
            parts.add("http_status=" + coreHttpStatus);
        }
        if (nodeTag.length() > 0) {
            parts.add("node=".concat(nodeTag));
        }
        if (totalNodes > 0) {
            parts.add("tried=" + triedNodes + "/" + totalNodes);
        }
        if (cycles > 0) {
            parts.add("cycle=" + cycles);
        }
        return e4.l_2.R(parts, " ", null, null, null, 62);
    }

    /** "wifi" for a validated Wi-Fi or Ethernet uplink, "cell[:operator]" for cellular, else "". */
    public static String networkKey(Context context) {
        // Wi-Fi and Ethernet count only when validated, while cellular counts whether validated or
        // not. Any validated Wi-Fi or Ethernet network wins over cellular. The cellular key adds
        // the operator digits when there are any, for example cell:123456. Any exception gives an
        // empty key.
        try {
            ConnectivityManager connectivity = context.getApplicationContext()
                    .getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                boolean wifi = false;
                boolean cell = false;
                for (Network network : connectivity.getAllNetworks()) {
                    NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                    if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                cell = true;
                            }
                        } else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            wifi = true;
                        }
                    }
                }
                if (wifi) {
                    return "wifi";
                }
                if (cell) {
                    String operator = operatorCode(context);
                    if (operator.length() == 0) {
                        return "cell";
                    }
                    return "cell:" + operator;
                }
            }
            return "";
        } catch (Throwable error) {
            VpnLog.logError("", error);
            return "";
        }
    }

    /**
     * Updates the shared facts from one probe. coreAlive becomes false only on a CORE_FAIL verdict
     * and true on success; other failures leave its previous value.
     */
    public static void recordProbeResult(String tag, ProbeResult result, int tried, String net) {
        nodeTag = tag;
        nodeNet = net;
        triedNodes = tried;
        tunnelOk = result.isOk();
        probeCode = result.code;
        String verdict;
        switch (result.verdict.ordinal()) {
            case 0:
                verdict = "";
                break;
            case 1:
                verdict = "tunnel_fail";
                break;
            case 2:
                verdict = "node_fail";
                break;
            case 3:
                verdict = "core_fail";
                break;
            default:
                throw new a0.c_2();
        }
        probeVerdict = verdict;
        if (result.verdict == Verdict.CORE_FAIL) {
            coreAlive = Boolean.FALSE;
        }
        if (result.isOk()) {
            coreAlive = Boolean.TRUE;
        }
    }

    /** Remembers the node that worked when it was not the first one; forgets it when the first one works. */
    public static void rememberNode(Context context, String key, String chosen, String first) {
        // An empty key or node is ignored. If the first node worked, any remembered node for this
        // key is removed. Otherwise the entry is rewritten only when it is missing, older than
        // three days or names another node, so repeated successes do not refresh its timestamp.
        // apply() writes in the background, unlike the commit() calls used for tunnel state.
        if (key.length() == 0 || chosen.length() == 0) {
            return;
        }
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF_NODE_MEMORY, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            if (chosen.equals(first)) {
                editor.remove(key);
                editor.apply();
                return;
            }
            String saved = prefs.getString(key, null);
            // Example: with b and an older time stored within three days, choosing b writes
            // nothing. Choosing c stores c with the current time and logs it.
            if (saved == null || !Objects.equals(freshNodeName(now, saved), chosen)) {
                editor.putString(key, chosen + "\t" + now);
                VpnLog.log("" + key
                        + " \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0438\u0441\u044c \u0447\u0435\u0440\u0435\u0437 "
                        + chosen + ", \u0430 \u043d\u0435 \u043f\u0435\u0440\u0432\u043e\u0439 (" + first
                        + ") \u2014 \u0437\u0430\u043f\u043e\u043c\u043d\u0438\u043b\u0438", "info");
                editor.apply();
            }
        } catch (Throwable error) {
            VpnLog.logError("node memory: \u0437\u0430\u043f\u0438\u0441\u044c", error);
        }
    }

    /** Up to six digits of the data SIM's network operator code. */
    public static String operatorCode(Context context) {
        try {
            TelephonyManager telephony = context.getApplicationContext().getSystemService(TelephonyManager.class);
            // When a valid default data subscription exists, the manager is narrowed to it so the
            // operator of the SIM that carries data is read. Non-digit characters are then
            // dropped, and any exception gives an empty code.
            int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (telephony != null && subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                telephony = telephony.createForSubscriptionId(subscriptionId);
            }
            String operator = telephony != null ? telephony.getNetworkOperator() : null;
            if (operator == null) {
                operator = "";
            }
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < operator.length(); i++) {
                char ch = operator.charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
            }
            return v4.g_2.O(6, digits.toString());
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ─── L7 probe helpers ───

    public static boolean readFully(InputStream stream, byte[] buffer) {
        // Loops because read may return fewer bytes than asked for. End of stream, a zero-length
        // read or any exception, a socket timeout included, all give false, so callers treat every
        // one of them as a short read.
        int offset = 0;
        while (offset < buffer.length) {
            try {
                int read = stream.read(buffer, offset, buffer.length - offset);
                if (read > 0) {
                    offset += read;
                    continue;
                }
            } catch (Throwable ignored) {
            }
            return false;
        }
        return true;
    }

    /** Reads an HTTP response head of at most 8 KiB; null if it is incomplete or malformed. */
    public static Response readHttpResponse(InputStream stream) throws IOException {
        // Bytes accumulate in a fixed 8192-byte buffer, and after each read the whole buffer is
        // scanned again from the start for CR LF CR LF. Reading stops on end of stream, a socket
        // timeout or a full buffer. If the terminator is not in the bytes read, the result is
        // null; other IOExceptions propagate.
        byte[] buffer = new byte[8192];
        int length = 0;
        int headEnd = -1;
        while (length < 8192) {
            try {
                int read = stream.read(buffer, length, 8192 - length);
                if (read <= 0) {
                    break;
                }
                length += read;
                headEnd = 0;
            } catch (SocketTimeoutException timeout) {
                break;
            }
            // Look for the blank line that ends the header block.
            while (true) {
                if (headEnd + 3 >= length) {
                    headEnd = -1;
                    break;
                }
                if (buffer[headEnd] == 13 && buffer[headEnd + 1] == 10
                        && buffer[headEnd + 2] == 13 && buffer[headEnd + 3] == 10) {
                    break;
                }
                headEnd++;
            }
            if (headEnd >= 0) {
                break;
            }
        }
        if (headEnd >= 0) {
            // The status code must be the second token of the first line; otherwise the result is
            // null. Header names are stored lower-cased with Locale.ROOT so lookups ignore case, a
            // later duplicate name replaces the earlier value, and lines with no colon after
            // position 0 are skipped.
            List lines = v4.g_2.K(new String(buffer, 0, headEnd, v4.a_2.c), new String[]{"\r\n"});
            if (!lines.isEmpty()) {
                List statusParts = v4.g_2.K((CharSequence) lines.get(0), new String[]{" "});
                if (statusParts.size() >= 2) {
                    Integer status = v4.n_2.x((String) statusParts.get(1));
                    if (status != null) {
                        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                        for (int i = 1; i < lines.size(); i++) {
                            String line = (String) lines.get(i);
                            int colon = v4.g_2.D(line, ':', 0, 6);
                            if (colon > 0) {
                                String name = v4.g_2.P(line.substring(0, colon)).toString()
                                        .toLowerCase(Locale.ROOT);
                                headers.put(name, v4.g_2.P(line.substring(colon + 1)).toString());
                            }
                        }
                        // headEnd moves past the four-byte terminator. noBody is true when nothing
                        // was read beyond the head. Example: 120 bytes read with the terminator
                        // starting at 116 gives 120 - 120 = 0, so noBody is true.
                        headEnd += 4;
                        boolean noBody = length - headEnd <= 0;
                        return new Response(status, headers, noBody);
                    }
                }
            }
        }
        return null;
    }

    public static void writeHttpGet(OutputStream stream, String host, String path) throws IOException {
        // A minimal HTTP/1.1 GET with the required Host header. Connection: close asks the server
        // to end the connection after the response, so reading until end of stream terminates.
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host
                + "\r\nUser-Agent: Tunnel-Android\r\nAccept: */*\r\nConnection: close\r\n\r\n")
                .getBytes(v4.a_2.b);
        stream.write(request);
        stream.flush();
    }

    /** Looks the core engine factory up once and caches it. */
    public static CoreEngineFactory findEngineFactory() {
        // The fast path returns the cached factory. Otherwise only the first caller tries, and it
        // marks engineLookupDone first. A reflection failure or an instance of another type is
        // logged, and every later call returns null without trying again.
        CoreEngineFactory cached = engineFactory;
        if (cached != null) {
            return cached;
        }
        if (!engineLookupDone) {
            engineLookupDone = true;
            CoreEngineFactory factory;
            try {
                Object instance = CoreEngineFactory.class.getDeclaredConstructor().newInstance();
                if (instance instanceof CoreEngineFactory) {
                    factory = (CoreEngineFactory) instance;
                } else {
                    factory = null;
                }
            } catch (Throwable error) {
                VpnLog.logError("engine lookup failed", error);
                return null;
            }
            try {
                if (factory == null) {
                    VpnLog.log("engine: ru.welbelix.app.core.CoreEngineFactory \u043d\u0435 TunnelEngineFactory",
                            "info");
                    return factory;
                }
                VpnLog.log("engine found: ru.welbelix.app.core.CoreEngineFactory", "info");
                engineFactory = factory;
                return factory;
            } catch (Throwable error) {
                VpnLog.logError("engine lookup failed", error);
                return null;
            }
        }
        return null;
    }

    /**
     * One probe round: the primary lane first, the fallback lane after one second or as soon as
     * the primary fails; the first success wins.
     */
    public static RoundResult probeRound(int socksPort, long deadline, List closeables, ExecutorService executor,
            String user, String pass, boolean escalated, Function0 cancelled) {
        try {
            // The completion service hands back finished probes in completion order. pending
            // counts probes whose results are still awaited. The two phase references go to the
            // TunnelProbe tasks and are read back by roundResult.
            ExecutorCompletionService completion = new ExecutorCompletionService<>(executor);
            long startedAt = SystemClock.elapsedRealtime();
            AtomicReference primaryPhase = new AtomicReference<>("connect");
            AtomicReference fallbackPhase = new AtomicReference<>("connect");
            String target = escalated ? "" : "";
            completion.submit(new TunnelProbe(closeables, socksPort, "p2-primary", primaryPhase,
                    "probe.tunnel.example", target, 443, user, pass, true, "/app/v1/generate_204", true, deadline));
            Ref.BooleanRef fallbackStarted = new Ref.BooleanRef();
            Ref.ObjectRef primaryResult = new Ref.ObjectRef();
            Ref.ObjectRef fallbackResult = new Ref.ObjectRef();
            int pending = 1;
            while (pending > 0) {
                // Cancellation is checked on every pass. The poll below waits at most 250 ms, so a
                // cancel is noticed within about that time. It returns a primary-tagged
                // probe_cancelled outcome at once and leaves running tasks to the caller's
                // cleanup.
                if ((Boolean) cancelled.invoke()) {
                    return roundResult(primaryResult, primaryPhase, fallbackPhase, fallbackResult, fallbackStarted,
                            new Outcome("p2-primary", "probe_cancelled", false));
                }
                long now = SystemClock.elapsedRealtime();
                long left = deadline - now;
                if (left <= 0L) {
                    break;
                }
                boolean started = fallbackStarted.element;
                // The fallback starts 1000 ms after the round began if it has not started already.
                // Before that mark the wait is cut to end at it. Example: 400 ms in with 5600 ms
                // left, left becomes 600 and the poll waits min(600, 250) = 250.
                if (!started && now - startedAt >= 1000L) {
                    fallbackStarted.element = true;
                    completion.submit(new TunnelProbe(closeables, socksPort, "p2-fallback", fallbackPhase,
                            "cp.cloudflare.com", "", 80, user, pass, false, "/generate_204", false, deadline));
                    pending++;
                } else {
                    if (!started) {
                        left = Math.min(startedAt + 1000L - now, left);
                    }
                    Future done = completion.poll(Math.min(left, 250L), TimeUnit.MILLISECONDS);
                    if (done != null) {
                        // A failed primary that has not yet started the fallback submits it and
                        // continues without lowering pending, so the single pending slot passes to
                        // the fallback. Example: the primary fails at 300 ms, pending stays 1 and
                        // the fallback runs; if it also fails, pending drops to 0 and the loop
                        // ends.
                        int remaining = pending - 1;
                        Outcome attempt;
                        try {
                            attempt = (Outcome) done.get();
                        } catch (Throwable error) {
                            // An exception from a task becomes probe_crash tagged as primary, so
                            // it is stored as the primary result and can start the fallback.
                            attempt = new Outcome("p2-primary", "probe_crash", false);
                        }
                        if (attempt.ok) {
                            return roundResult(primaryResult, primaryPhase, fallbackPhase, fallbackResult,
                                    fallbackStarted, attempt);
                        }
                        if (attempt.tag.equals("p2-primary")) {
                            primaryResult.element = attempt;
                            if (!fallbackStarted.element) {
                                fallbackStarted.element = true;
                                completion.submit(new TunnelProbe(closeables, socksPort, "p2-fallback", fallbackPhase,
                                        "cp.cloudflare.com", "", 80, user, pass, false, "/generate_204", false,
                                        deadline));
                                continue;
                            }
                        } else {
                            fallbackResult.element = attempt;
                        }
                        pending = remaining;
                    }
                }
            }
            // When the deadline passes or both lanes failed, the fallback's failure is preferred,
            // then the primary's, then probe_timeout if neither lane finished.
            Outcome last = (Outcome) fallbackResult.element;
            if (last == null) {
                last = (Outcome) primaryResult.element;
                if (last == null) {
                    last = new Outcome("p2-primary", "probe_timeout", false);
                }
            }
            return roundResult(primaryResult, primaryPhase, fallbackPhase, fallbackResult, fallbackStarted, last);
        } catch (Throwable error) {
            // Checked exceptions, such as InterruptedException from poll, leave through rethrow
            // unchanged rather than wrapped.
            throw rethrow(error);
        }
    }

    public static final RoundResult roundResult(Ref.ObjectRef primaryResult, AtomicReference primaryPhase,
            AtomicReference fallbackPhase, Ref.ObjectRef fallbackResult, Ref.BooleanRef fallbackStarted, Outcome attempt) {
        // A lane's code is its recorded failure code, or the success code when that lane delivered
        // the winning outcome. Otherwise it is pending, or idle for a fallback that never started.
        // Example: the primary failed with probe_status_403 and the fallback was still running at
        // cancellation, giving primaryCode probe_status_403 and fallbackCode pending.
        boolean ok = attempt.ok;
        String lane = attempt.tag;
        Outcome primary = (Outcome) primaryResult.element;
        String fallbackCode = "pending";
        String primaryCode = primary != null ? primary.code
                : lane.equals("p2-primary") && ok ? "" : "pending";
        String primaryPhaseNow = (String) primaryPhase.get();
        if (lane.equals("p2-fallback") && ok) {
            fallbackCode = "";
        } else {
            Object fallback = fallbackResult.element;
            if (fallback != null) {
                fallbackCode = ((Outcome) fallback).code;
            } else if (!fallbackStarted.element) {
                fallbackCode = "idle";
            }
        }
        String fallbackPhaseNow = (String) fallbackPhase.get();
        return new RoundResult(attempt, primaryCode, primaryPhaseNow, fallbackCode, fallbackPhaseNow);
    }

    /** Probes the tunnel through the local SOCKS port in rounds until success, a hard failure or the budget ends. */
    public static ProbeResult probeTunnel(int socksPort, long budgetMs, String user, String pass,
            Function0 cancelled) {
        // Both clocks are captured so sleptMs can report deep sleep during the probe. A port of 0
        // or less, or a budget of 0 or less, fails at once as CORE_FAIL without starting any
        // threads.
        long startedAt = SystemClock.elapsedRealtime();
        long uptimeStart = SystemClock.uptimeMillis();
        if (socksPort <= 0) {
            Verdict verdict = Verdict.CORE_FAIL;
            long took = SystemClock.elapsedRealtime() - startedAt;
            return new ProbeResult(verdict, "no_socks", took, false, 0, false, null, null, null, null, false, 0L,
                    8184);
        }
        if (budgetMs <= 0L) {
            Verdict verdict = Verdict.CORE_FAIL;
            long took = SystemClock.elapsedRealtime() - startedAt;
            return new ProbeResult(verdict, "no_budget", took, false, 0, false, null, null, null, null, false, 0L,
                    8184);
        }
        // The four-thread pool and the synchronized closeables list last for the whole probe. The
        // finally block tears them down on every exit path, the early returns inside the loop
        // included.
        long deadline = startedAt + budgetMs;
        List closeables = Collections.synchronizedList(new ArrayList<>());
        ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory(4));
        try {
            String code = "probe_timeout";
            RoundResult round = null;
            int rounds = 0;
            int primaryRounds = 0;
            boolean escalatedUsed = false;
            boolean escalated = false;
            // Each round gets at most 6000 ms, cut to the overall deadline. rounds counts every
            // round and primaryRounds only the non-escalated ones; escalatedUsed records that an
            // escalated round ran.
            while (SystemClock.elapsedRealtime() < deadline && !(Boolean) cancelled.invoke()) {
                rounds++;
                if (escalated) {
                    escalatedUsed = true;
                } else {
                    primaryRounds++;
                }
                long roundDeadline = Math.min(deadline, SystemClock.elapsedRealtime() + 6000L);
                round = probeRound(socksPort, roundDeadline, closeables, executor, user, pass, escalated, cancelled);
                Outcome attempt = round.outcome;
                // A cancelled round breaks out here and is reported by the cancellation check
                // after the loop.
                if (attempt.code.equals("probe_cancelled")) {
                    break;
                }
                if (attempt.ok) {
                    Verdict verdict = Verdict.OK;
                    long took = SystemClock.elapsedRealtime() - startedAt;
                    boolean viaFallback = attempt.tag.equals("p2-fallback");
                    boolean afterEscalation = escalated && primaryRounds > 0;
                    long slept = sleptMs(uptimeStart, startedAt);
                    return new ProbeResult(verdict, "", took, viaFallback, rounds, afterEscalation,
                            round.primaryCode, round.primaryPhase, round.fallbackCode, round.fallbackPhase,
                            escalatedUsed, slept, 4096);
                }
                code = attempt.code;
                // SOCKS-level failures stop the loop at once: the local core, not the network
                // path, failed, and another round would meet the same proxy.
                if (verdictFor(code) == Verdict.CORE_FAIL) {
                    break;
                }
                long left = deadline - SystemClock.elapsedRealtime();
                // An HTTP-level answer escalates once, if at least 2500 ms remain, and retries at
                // once without the 500 ms pause; a second such answer, or too little time, ends
                // probing. Other failures need 3000 ms left to retry and escalate after two plain
                // rounds. Example: two primary timeouts with 3500 ms left switch to escalated
                // mode, pause 500 ms and run a third round.
                if (code.startsWith("probe_status_") || code.equals("probe_body")
                        || code.equals("probe_not_via_tunnel")) {
                    if (!escalated && left >= 2500L) {
                        escalated = true;
                        continue;
                    }
                    break;
                }
                if (left < 3000L) {
                    break;
                }
                if (!escalated && primaryRounds >= 2) {
                    escalated = true;
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before leaving, so the caller can still see that
                    // the thread was interrupted.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Cancellation takes precedence over any failure code. It is checked again after the
            // loop and reported as TUNNEL_FAIL probe_cancelled without lane details.
            if ((Boolean) cancelled.invoke()) {
                Verdict verdict = Verdict.TUNNEL_FAIL;
                long took = SystemClock.elapsedRealtime() - startedAt;
                long slept = sleptMs(uptimeStart, startedAt);
                return new ProbeResult(verdict, "probe_cancelled", took, false, rounds, false, null, null, null,
                        null, false, slept, 2024);
            }
            // The final verdict comes from the last failure code. Lane details come from the last
            // round, with empty strings when no round ran; in that case the code stays
            // probe_timeout and the verdict is TUNNEL_FAIL.
            Verdict verdict = verdictFor(code);
            long took = SystemClock.elapsedRealtime() - startedAt;
            String primaryCode = round != null ? round.primaryCode : "";
            String primaryPhase = round != null ? round.primaryPhase : "";
            String fallbackCode;
            if (round == null || (fallbackCode = round.fallbackCode) == null) {
                fallbackCode = "";
            }
            String fallbackPhase = round != null ? round.fallbackPhase : "";
            long slept = sleptMs(uptimeStart, startedAt);
            return new ProbeResult(verdict, code, took, false, rounds, false, primaryCode, primaryPhase,
                    fallbackCode, fallbackPhase, escalatedUsed, slept, 4136);
        } finally {
            // Close sockets still held by probe tasks and stop the workers.
            synchronized (closeables) {
                // Iterating a synchronizedList requires holding its lock. Close errors are ignored
                // so one bad socket does not keep the rest open, and closing a socket also
                // unblocks a probe thread waiting in a read on it.
                for (Closeable closeable : (List<Closeable>) closeables) {
                    try {
                        closeable.close();
                    } catch (Throwable ignored) {
                    }
                }
                closeables.clear();
            }
            // shutdownNow interrupts running probes and drops queued ones, but does not wait for
            // them to finish.
            executor.shutdownNow();
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes the cast to T unchecked, so the original throwable is thrown as it
        // is. The declared RuntimeException return type only lets callers write throw
        // rethrow(error).
        throw (T) thrown;
    }
}
