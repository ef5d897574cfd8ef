package app.tunnel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.core.BridgeCall;
import app.core.LogFiles;
import app.core.StatsFunction;
import app.core.SupplierFunction;
import app.core.XrayController;
import app.service.EventChannel;
import app.service.EventSink;
import app.service.ServiceCallbacks;
import app.vpn.state.StateProvider;
import channel.ResultCallback;
import codec.MatchResult;
import messaging.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.welbelix.app.core.TunNative;
import ru.welbelix.app.vpn.WelbelixVpnService;

/**
 * Owner of the VPN channels: answers the Dart calls that need the activity or the service (consent,
 * start, stop, state, logs, journal, share links) and streams state changes and coreLog lines to
 * the event sink. It is a listener of TunnelStateHolder.store (ListenerDispatch kind 1 registers
 * it, TunnelJob kind 0 removes it); as the event channel's stream handler it registers itself when
 * Dart listens.
 */
public final class VpnController implements ServiceCallbacks {
    public static final VpnController INSTANCE = new VpnController();
    public static final VpnController instance = INSTANCE;
    /** Request code of the system VPN consent dialog; MainActivity.onActivityResult answers it. */
    public static final int CONSENT_REQUEST = 37121;

    public static volatile Context appContext;
    public static volatile Activity activity;
    public static MethodChannel stateChannel;
    public static EventChannel eventChannel;
    public static volatile EventSink eventSink;
    /** The Dart call waiting for the consent dialog, answered through TunnelHelper.consentSink. */
    public static volatile ResultCallback pending;
    /** Capabilities of this build (service, core, tun), read once in the background. */
    public static volatile StatusSnapshot lastStatus;
    public static final Handler mainHandler = TunnelStateHolder.mainHandler;
    /** Token of the 15 s start recheck on mainHandler. */
    public static final Object tokenLock = new Object();

    private VpnController() {
    }

    // ─── event stream ───

    @Override
    public void start(EventSink sink) {
        eventSink = sink;
        // registers this controller and sends it the current status; SupplierFunction(10) marks the
        // journal entries Dart now receives live, so journalCatchUp leaves them out
        app.listeners.Dispatcher store = TunnelStateHolder.store;
        ((StatsFunction) store.executor).invoke(new ListenerDispatch(store, INSTANCE, new SupplierFunction(10), null));
    }

    @Override
    public void stop() {
        eventSink = null;
    }

    /** Sends a status change to Dart as {event: "state", stage, ...}. Runs on the main thread. */
    public static void onStateChanged(TunnelStatus status, TunnelStats stats) {
        EventSink sink = eventSink;
        if (sink == null) {
            return;
        }
        try {
            HashMap<String, Object> map = statusMap(status, stats);
            map.put("event", "state");
            sink.success(map);
        } catch (Throwable error) {
            VpnLog.logError("канал: состояние не ушло", error);
        }
    }

    // ─── consent ───

    public static void requestConsent(final ResultCallback result) {
        Activity host = activity;
        Context context = host != null ? host : appContext;
        Intent consent;
        try {
            consent = VpnService.prepare(context);
        } catch (Throwable error) {
            VpnLog.logError("consent: prepare сорвался", error);
            result.error("vpn_error", "prepare: " + error.getClass().getSimpleName(), null);
            return;
        }
        if (consent == null) {
            TunnelHelper.storeConsent(context, true);
            VpnLog.log("consent: granted (уже выдано)", "info");
            result.success("granted");
            return;
        }
        if (host == null) {
            result.error("no_activity", "нет активности для диалога согласия", null);
            return;
        }
        // A request still waiting is answered first, so no Dart call is left hanging.
        TunnelHelper.ConsentSink previous = TunnelHelper.consentSink;
        if (previous != null) {
            previous.onResult("aborted", -1L);
        }
        pending = result;
        TunnelHelper.consentSink = (outcome, elapsedMs) -> {
            if (pending == result) {
                pending = null;
            }
            result.success(outcome);
        };
        TunnelHelper.consentAskedAtMs = SystemClock.elapsedRealtime();
        try {
            host.startActivityForResult(consent, CONSENT_REQUEST);
        } catch (Throwable error) {
            TunnelHelper.consentSink = null;
            TunnelHelper.consentAskedAtMs = 0L;
            pending = null;
            VpnLog.logError("consent: диалог не открылся", error);
            result.error("vpn_error", "consent: " + error.getClass().getSimpleName(), null);
        }
    }

    // ─── start / stop ───

    /** The tunnel config of a call: its "config" argument (a map or JSON text), or the arguments themselves. */
    public static TunnelConfig parseConfig(MatchResult call) {
        Object raw = call.arguments;
        if (raw instanceof Map && ((Map) raw).containsKey("config")) {
            raw = ((Map) raw).get("config");
        } else if (raw instanceof JSONObject && ((JSONObject) raw).has("config")) {
            raw = ((JSONObject) raw).opt("config");
        }
        try {
            if (raw instanceof String) {
                return ((String) raw).length() == 0 ? null : TunnelHelper.parseConfigSafe((String) raw);
            }
            if (raw instanceof Map) {
                return TunnelHelper.parseConfig(new JSONObject((Map) raw));
            }
            if (raw instanceof JSONObject) {
                return TunnelHelper.parseConfig((JSONObject) raw);
            }
        } catch (Throwable error) {
            VpnLog.logError("config: разбор вызова", error);
        }
        return null;
    }

    /**
     * Publishes CONNECTING "queued" and sends START to the service (with the call's config, or the
     * service takes the stored one). If the service has not picked the command up after 15 s, the
     * StateProvider recheck sends it again.
     */
    public static void startTunnel(Context context, MatchResult call, ResultCallback result) throws Exception {
        final Context app = context.getApplicationContext();
        TunnelConfig config = parseConfig(call);
        Intent intent = new Intent(app, WelbelixVpnService.class);
        intent.setAction("ru.welbelix.app.vpn.START");
        intent.putExtra("byUser", true);
        if (config != null) {
            intent.putExtra("config", config.toJson().toString());
        }
        mainHandler.removeCallbacksAndMessages(tokenLock);
        VpnLog.log("start: команда службе" + (config != null ? " " + config : " (сохранённый конфиг)"), "info");
        TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.CONNECTING, "queued", null, 8), null);
        try {
            ContextCompat.startForegroundService(app, intent);
        } catch (Throwable error) {
            VpnLog.logError("service: команда старта не принята", error);
            TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.ERROR, "service_no_start",
                    "Служба подключения не отвечает", 0), null);
            result.error("service_no_start", error.getClass().getSimpleName(), null);
            return;
        }
        mainHandler.postAtTime(() -> new StateProvider(app, 6).get(), tokenLock, SystemClock.uptimeMillis() + 15000L);
        result.success(Boolean.TRUE);
    }

    /** Sends STOP (reason "user") to the service; with no service and nothing pending the stop is recorded here. */
    public static void stopTunnel(Context context, ResultCallback result) {
        Context app = context.getApplicationContext();
        mainHandler.removeCallbacksAndMessages(tokenLock);
        ConnectionStatus stage = TunnelStateHolder.status.stage;
        if (WelbelixVpnService.instance != null
                || (stage != ConnectionStatus.DISCONNECTED && stage != ConnectionStatus.ERROR)) {
            Intent intent = new Intent(app, WelbelixVpnService.class);
            intent.setAction("ru.welbelix.app.vpn.STOP");
            intent.putExtra("reason", "user");
            try {
                app.startService(intent);
            } catch (Throwable error) {
                VpnLog.logError("service: команда стопа не принята", error);
                result.error("vpn_error", "stop: " + error.getClass().getSimpleName(), null);
                return;
            }
        } else {
            VpnLog.log("stop: служба не запущена", "info");
            TunnelHelper.storeDesired(app, false);
            TunnelHelper.storeStopState(app, "disconnect", "user");
            TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.DISCONNECTED, "disconnect", "user", 0), null);
        }
        result.success(Boolean.TRUE);
    }

    // ─── state ───

    public static Map currentState() {
        return statusMap(TunnelStateHolder.status, null);
    }

    /** The Dart status map of TunnelHelper.buildStatus, with the running engine's port and traffic. */
    static HashMap<String, Object> statusMap(TunnelStatus status, TunnelStats stats) {
        Integer port = null;
        String user = "";
        String pass = "";
        WelbelixVpnService service = WelbelixVpnService.instance;
        TunnelSupervisor supervisor = service != null ? service.controller : null;
        XrayController engine = supervisor != null ? supervisor.engine : null;
        if (engine != null) {
            if (stats == null) {
                stats = engine.getStats();
            }
            port = engine.socksPort;
            user = engine.configUser != null ? engine.configUser : "";
            pass = engine.configPass != null ? engine.configPass : "";
        }
        Long connectedForMs = status.stage == ConnectionStatus.CONNECTED
                ? SystemClock.elapsedRealtime() - TunnelStateHolder.statusSinceMs : null;
        Context context = appContext;
        Map facts = context != null ? TunnelHelper.diagnosticFacts(context) : new HashMap();
        return TunnelHelper.buildStatus(status, connectedForMs, stats != null ? stats.rxBytes : null,
                stats != null ? stats.txBytes : null, port, facts, user, pass);
    }

    /** What this build can do: the service, the Xray core (and its version) and the tun bridge. */
    public static StatusSnapshot readStatus(Context context) {
        boolean service = false;
        try {
            service = context.getPackageManager().resolveService(
                    new Intent(context, WelbelixVpnService.class), 0) != null;
        } catch (Throwable ignored) {
        }
        String coreVersion = BridgeCall.xrayVersion();
        boolean core = coreVersion != null;
        boolean tun = false;
        try {
            tun = TunNative.INSTANCE.isLoaded();
        } catch (Throwable ignored) {
        }
        String detail = !service ? "service_missing" : !core || !tun ? "engine_missing" : null;
        return new StatusSnapshot(service, core, tun, coreVersion, detail);
    }

    // ─── logs and journal ───

    /** Last lines of the core's and the tun bridge's log files. */
    public static List collectLogs() {
        ArrayList<String> lines = new ArrayList<>();
        Context context = appContext;
        if (context != null) {
            LogFiles.readTail(LogFiles.xrayErrorFile(context), "xray", lines);
            LogFiles.readTail(LogFiles.hevLogFile(context), "hev", lines);
        }
        return lines;
    }

    /**
     * Journal lines written after the shipped mark (the rotated file first when the mark is older
     * than the current one), without this session's lines that Dart already got live. Without a
     * mark, the tail. {lines, complete}: complete is false when older lines may be missing.
     */
    public static Map readJournal() {
        ArrayList lines = new ArrayList();
        boolean complete = true;
        Context context = ServiceJournal.appContext != null ? ServiceJournal.appContext : appContext;
        try {
            File dir = ServiceJournal.journalDir(context);
            File current = new File(dir, "service.log");
            long shipped = ServiceJournal.getShippedAtMs(context);
            if (shipped <= 0L) {
                ServiceJournal.readTail(current, lines);
            } else {
                String marker = ServiceJournal.formatLine(shipped, "", "").substring(0, 29);
                long maxSeq = ServiceJournal.lastSeenSeq;
                TailResult since = ServiceJournal.readSince(current, marker, maxSeq, lines);
                complete = since.complete;
                if (!since.found && since.complete) {
                    ArrayList older = new ArrayList();
                    TailResult previous = ServiceJournal.readSince(new File(dir, "service.log.1"), marker, maxSeq, older);
                    lines.addAll(0, older);
                    complete = previous.found || !new File(dir, "service.log.1").exists();
                }
            }
        } catch (Throwable error) {
            VpnLog.logError("journal: чтение для Dart", error);
            complete = false;
        }
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("lines", lines);
        answer.put("complete", complete);
        return answer;
    }

    // ─── share links ───

    /**
     * Converts each link ("links" argument, or the arguments as a list) into one entry {outbound,
     * code} off the main thread; a failure still answers the call.
     */
    public static void shareLinks(MatchResult call, final ResultCallback result) {
        Object raw = call.arguments instanceof List ? call.arguments : call.argument("links");
        final ArrayList links = new ArrayList();
        if (raw instanceof List) {
            for (Object link : (List) raw) {
                links.add(link == null ? "" : link.toString());
            }
        }
        Thread worker = new Thread(() -> {
            try {
                new ShareLinkConverter(links, result).run();
            } catch (Throwable error) {
                VpnLog.logError("core: разбор ссылок сорвался", error);
                mainHandler.post(() -> result.error("vpn_error", "shareLinks: " + error.getClass().getSimpleName(), null));
            }
        }, "share-links");
        worker.setDaemon(true);
        worker.start();
    }
}
