/*
 * Runs one proxy session: start checks that the native tunnel bridge and the core respond, stops
 * any earlier run, and reserves two loopback ports. It then rotates and marks the log files,
 * patches the ports into the socks-in and http-in inbounds of the supplied JSON config, and sets
 * the core's resolver. Finally it runs the core and starts hev on the TUN descriptor with a
 * generated YAML config. stop tears these down and parks the final tunnel stats in routeHolder,
 * where getStats prefers them. flushLogs runs after each stage: it classifies new core and hev log
 * lines into lastError, errorCode and errorKind, and emits filtered entries and summaries through
 * the static filter and traffic monitor.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import renreNo.RenreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.welbelix.app.core.TunNative;

import app.tunnel.Started;
import app.tunnel.Failed;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelStartRequest;
import app.tunnel.TunnelStats;
import app.tunnel.VpnLog;
import kotlin.jvm.internal.Intrinsics;
import config.PreparedConfig;
import data.StatsSlot;
import kotlin.io.CloseableKt;
import app.state.RunState;
import kotlin.text.Charsets;
import text.StringUtils;
import kotlin.text.StringsKt;
import tuples.ValuePair;

public final class XrayController {
    public final Context context;
    /**
     * Loopback port of the socks-in inbound; set only after the config is prepared, and reset to 0
     * by stop.
     */
    public volatile int socksPort;
    /**
     * Port of the http-in inbound, or 0 when the config has no http-in inbound.
     */
    public volatile int httpPort;
    /**
     * Credentials of the first account of socks-in, empty when it has none; also written into
     * hev's config.
     */
    public volatile String configUser;
    public volatile String configPass;
    /**
     * Error code from the classifier, or core_cfg_rejected when a run error is unclassified;
     * cleared at start and only overwritten when a line or run error yields a code.
     */
    public volatile String lastError;
    /**
     * HTTP status parsed from the line that set lastError when that code is core_net_http_status,
     * otherwise 0.
     */
    public volatile int errorCode;
    /**
     * "dns" when the deciding line mentions app/dns, "dial" for any other classified log line,
     * empty after a failed runXray.
     */
    public volatile String errorKind;
    /**
     * Holds the stats snapshot taken by stop; null while a started session is live, so getStats
     * reads live values.
     */
    public final ValueHolder routeHolder;
    public static final BridgeCall bridge = new BridgeCall();
    /**
     * Shared by all instances; every read or change of its counters and sets is done while
     * synchronized on it.
     */
    public static final XrayLogFilter logState = new XrayLogFilter(new SupplierFunction(0));
    /**
     * Registered once as the dialer controller and passed to setDNS on every start.
     */
    public static final BridgeCall dialerBridge = new BridgeCall();
    /**
     * These three dial fields are reset on every start before the dialer is registered.
     */
    public static volatile boolean reconnecting;
    public static volatile long lastDialTime;
    public static volatile int dialFailures;

    /**
     * String fields start empty, not null, so length checks and comparisons on them work before
     * the first start.
     */
    public XrayController(Context context) {
        this.context = context;
        this.configUser = "";
        this.configPass = "";
        this.lastError = "";
        this.errorKind = "";
        this.routeHolder = new ValueHolder();
    }

    /**
     * Three passes: classify and log new lines from the core and hev logs, emit due summaries,
     * then feed complete lines of the core error log to the route reader and publish traffic
     * reports.
     */
    public final void flushLogs() {
        List<String> list;
        try {
            Context context = this.context;
            ArrayList<String> newLines = new ArrayList<>();
            list = newLines;
            // Core error lines are appended before hev lines, so within one batch a hev code can
            // replace a core code.
            LogFiles.readNewLines(LogFiles.xrayErrorFile(context), "xray", newLines);
            LogFiles.readNewLines(LogFiles.hevLogFile(context), "hev", newLines);
            // Only the last 60 lines are classified and logged; for example 100 new lines leave
            // indices 40 to 99.
            if (newLines.size() > 60) {
                list = newLines.subList(newLines.size() - 60, newLines.size());
            }
        } catch (Throwable th) {
            VpnLog.logError("core log: выемка сорвалась", th);
            return;
        }
        String lastCode = "";
        String kind = "";
        int httpStatusValue = 0;
        for (String line : list) {
            String code = ErrorClassifier.classifyError(line);
            // after an HTTP status error, EOF and outbound errors are its consequences and do not replace it
            if (code != null && (!Intrinsics.areEqual(lastCode, "core_net_http_status")
                    || !code.equals("core_net_eof") && !code.equals("core_net_outbound"))) {
                // Example: lines classified http_status then eof keep http_status and its parsed
                // status, while a later dns error would replace both.
                if (code.equals("core_net_http_status")) {
                    Integer httpStatus;
                    if (line.length() == 0) {
                        httpStatus = null;
                    } else {
                        httpStatus = ErrorClassifier.parseHttpStatus(line.toLowerCase(Locale.ROOT));
                    }
                    // A status that cannot be parsed is stored as 0.
                    httpStatusValue = httpStatus != null ? httpStatus : 0;
                } else {
                    httpStatusValue = 0;
                }
                kind = StringUtils.contains(line, "app/dns") ? "dns" : "dial";
                lastCode = code;
            }
            String lowerCase = line.toLowerCase(Locale.ROOT);
            // Checked in order error, warn, debug, so a line holding both "[error]" and "[warn]"
            // is an error; anything unmarked is info.
            String level = (StringUtils.contains(lowerCase, "[error]") || StringUtils.contains(lowerCase, "[panic]") || StringUtils.contains(lowerCase, "[fatal]") || StringUtils.contains(lowerCase, "hev: [e]")) ? "error" : (StringUtils.contains(lowerCase, "[warning]") || StringUtils.contains(lowerCase, "[warn]") || StringUtils.contains(lowerCase, "hev: [w]")) ? "warn" : (StringUtils.contains(lowerCase, "[debug]") || StringUtils.contains(lowerCase, "hev: [d]")) ? "debug" : "info";
            XrayLogFilter xrayLogFilter = logState;
            LogEntry logEntry = null;
            synchronized (xrayLogFilter) {
                // Lines matching the started pattern are not logged, but they were already
                // classified above.
                if (!XrayLogFilter.STARTED_PATTERN.b.matcher(line).find()) {
                    String lowerLine = line.toLowerCase(Locale.ROOT);
                    // hev's warning about the open-files limit is expected noise
                    if (!StringUtils.contains(lowerLine, "hev: [w]") || !StringUtils.contains(lowerLine, "set limit nofile")) {
                        String lowerCase2 = line.toLowerCase(Locale.ROOT);
                        String deprecationReason = null;
                        if (StringUtils.contains(lowerCase2, "deprecated")) {
                            // The message is the text after the first "] "; for "[Warning] x is
                            // deprecated" it is "x is deprecated", cut to 160 characters.
                            int bracketEnd = StringUtils.indexOf(line, "] ", 0, false, 6);
                            String message = bracketEnd >= 0 ? line.substring(bracketEnd + 2) : line;
                            deprecationReason = StringUtils.take(160, StringUtils.trim(message).toString());
                        }
                        // each deprecation notice is reported once per session
                        if (deprecationReason == null || xrayLogFilter.seenSessionReasons.add(deprecationReason)) {
                            // hev error lines without panic or fatal go through the session
                            // filter, which may return null. Other problem lines are logged
                            // directly, with a code prefix when classified. Unproblematic
                            // classified lines go through the code filter, and the rest are
                            // dropped.
                            boolean problem = level.equals("error") || level.equals("warn");
                            String lowerCase3 = line.toLowerCase(Locale.ROOT);
                            if (problem && StringUtils.contains(lowerCase3, "hev: [e]") && !StringUtils.contains(lowerCase3, "panic") && !StringUtils.contains(lowerCase3, "fatal")) {
                                logEntry = xrayLogFilter.onSessionLine(line);
                            } else if (problem && code != null) {
                                logEntry = new LogEntry("core code=" + code + ": " + line, level);
                            } else if (problem) {
                                logEntry = new LogEntry("core: ".concat(line), level);
                            } else if (code != null) {
                                logEntry = xrayLogFilter.onCodeLine(code);
                            }
                        }
                    }
                }
            }
            // Logging happens outside the lock so VpnLog is never called while the filter is held.
            if (logEntry != null) {
                VpnLog.log(logEntry.message, logEntry.level);
            }
        }
        // A batch with no classified line leaves the previous error fields unchanged.
        if (lastCode.length() > 0) {
            this.lastError = lastCode;
            this.errorCode = httpStatusValue;
            this.errorKind = kind;
        }
        XrayLogFilter filter = logState;
        ArrayList<LogEntry> summaries;
        synchronized (filter) {
            // One clock reading is used for both summary checks so they agree on the time.
            long now = ((Number) filter.clock.invoke()).longValue();
            summaries = new ArrayList<>(2);
            if (filter.authCount + filter.handshakeCount + filter.otherCount > 0) {
                long lastProblem = filter.lastReasonTime;
                // summarize every minute while problems are recent, otherwise every half hour
                long interval = lastProblem >= 0L && now - lastProblem < 300000L ? 60000L : 1800000L;
                long lastSummary = filter.lastSummaryTime;
                // Before the first summary, lastSummaryTime is negative and the interval is
                // measured from the session window start.
                if (now - (lastSummary < 0L ? filter.sessionWindowStart : lastSummary) >= interval) {
                    summaries.add(filter.flushSessionSummary(now));
                }
            }
            if (!filter.codeCounts.isEmpty()) {
                long pendingSince = filter.codeWindowStart;
                // Code counts are summarized only once their window is at least 30 minutes old.
                if (pendingSince >= 0L && now - pendingSince >= 1800000L) {
                    summaries.add(filter.flushCodeSummary(now));
                }
            }
        }
        for (LogEntry summary : summaries) {
            VpnLog.log(summary.message, summary.level);
        }
        Context context2 = this.context;
        StatsFunction routeLineReader = new StatsFunction(0);
        // The route pass keeps its own offset key for the core error log, separate from the one
        // readNewLines uses.
        File file = LogFiles.xrayErrorFile(context2);
        boolean truncated = false;
        if (file.exists()) {
            try {
                long length = file.length();
                HashMap offsets = LogFiles.readOffsets;
                Long savedOffset = (Long) offsets.get("routes:xray-error.log");
                // With no saved offset, reading starts at the current end, so existing content is
                // never fed to the route reader.
                long startOffset = savedOffset != null ? savedOffset : length;
                // A file shorter than the saved offset was rotated or truncated, so it is read
                // again from the start.
                if (length < startOffset) {
                    startOffset = 0L;
                }
                if (length != startOffset) {
                    // read at most the last megabyte
                    if (length - startOffset > 1048576L) {
                        // Example: length 3000000 with offset 0 moves the start to 1951424 and
                        // marks the read as truncated.
                        startOffset = length - 1048576L;
                        truncated = true;
                    }
                    // At most 1048576 bytes are read here, so the cast to int cannot overflow.
                    int size = (int) (length - startOffset);
                    byte[] bytes = new byte[size];
                    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                    try {
                        randomAccessFile.seek(startOffset);
                        randomAccessFile.readFully(bytes);
                    } catch (Throwable th) {
                        // The file is closed while the original exception is kept, then that
                        // exception is rethrown.
                        CloseableKt.closeFinally(randomAccessFile, th);
                        throw th;
                    }
                    randomAccessFile.close();
                    int from = 0;
                    if (truncated) {
                        // skip the partial first line
                        int firstNewline = -1;
                        for (int index = 0; index < size; index++) {
                            if (bytes[index] == 10) {
                                firstNewline = index;
                                break;
                            }
                        }
                        // A truncated buffer with no newline at all leaves from at size, so
                        // nothing is parsed and the whole buffer is consumed.
                        from = firstNewline < 0 ? size : firstNewline + 1;
                    }
                    int last;
                    // last ends on the final newline, or below from when there is none.
                    for (last = size - 1; last >= from && bytes[last] != 10; last--) {
                    }
                    long consumed;
                    if (last < from) {
                        // With no complete line, an untruncated read consumes nothing, so the same
                        // tail is read again next time.
                        consumed = from;
                    } else {
                        // only complete lines are handed over; an unfinished tail is read next time
                        int lineStart = from;
                        for (int index = from; index <= last; index++) {
                            if (bytes[index] == 10) {
                                // Empty lines are skipped and never reach the reader.
                                if (index > lineStart) {
                                    routeLineReader.invoke(new String(bytes, lineStart, index - lineStart, Charsets.UTF_8));
                                }
                                lineStart = index + 1;
                            }
                        }
                        // Example: bytes "a\nb\npar" give size 8 and last 3; lines "a" and "b" are
                        // fed, 4 bytes are consumed, and "par" waits.
                        consumed = last + 1;
                    }
                    // The stored offset is absolute in the file, not relative to this read.
                    offsets.put("routes:xray-error.log", startOffset + consumed);
                }
            } catch (Throwable th) {
                VpnLog.logError("core log: выемка сводки по сервисам сорвалась", th);
                // On failure the offset is left as it was, and the partial flag is not set.
                truncated = false;
            }
        }
        if (truncated) {
            TrafficMonitor monitor = StatsRegistry.stats;
            synchronized (monitor) {
                // Marks the traffic monitor as having skipped part of the log.
                monitor.partial = true;
            }
        }
        TrafficMonitor trafficMonitor = StatsRegistry.stats;
        ArrayList<ReportEntry> reports;
        synchronized (trafficMonitor) {
            // Pending reports are copied and cleared under the lock, then logged after it is
            // released.
            reports = new ArrayList<>(trafficMonitor.activeList);
            trafficMonitor.activeList.clear();
            // A negative windowStart means no traffic window is open, so no report is built.
            if (trafficMonitor.windowStart >= 0L) {
                long now = ((Number) trafficMonitor.clock.invoke()).longValue();
                ArrayList<String> activeRoutes = trafficMonitor.activeRoutes();
                boolean unknownRoute = false;
                for (String route : activeRoutes) {
                    if (!trafficMonitor.knownRoutes.contains(route)) {
                        unknownRoute = true;
                        break;
                    }
                }
                // A report is built early when any active route is not yet known, and otherwise
                // every 30 minutes.
                if (unknownRoute || now - trafficMonitor.windowStart >= 1800000L) {
                    reports.add(trafficMonitor.buildReport(now, ""));
                }
            }
        }
        for (ReportEntry reportEntry : reports) {
            VpnLog.log(reportEntry.message, reportEntry.level);
        }
    }

    public final JSONObject buildLogConfig(boolean debugMode) throws JSONException {
        // Example with debugMode false: loglevel info, access none, error set to the core error
        // log path, maskAddress half, dnsLog false. The error path is the same file flushLogs
        // reads.
        JSONObject jSONObjectPut = new JSONObject().put("loglevel", debugMode ? "debug" : "info").put("access", "none");
        return jSONObjectPut.put("error", LogFiles.xrayErrorFile(this.context).getAbsolutePath()).put("maskAddress", "half").put("dnsLog", debugMode);
    }

    public final void stop(String reason) {
        // Stats are read and parked before teardown, so getStats keeps returning the final
        // counters once the bridge is gone.
        TunnelStats values = TunBridge.readStats();
        this.routeHolder.value = new StatsSlot(9, values);
        // Each teardown step has its own catch, so a failure to stop the bridge still lets the
        // core stop and DNS reset.
        try {
            TunBridge.stopTunnel(reason, values);
        } catch (Throwable th) {
            VpnLog.logError("core: остановка моста сорвалась", th);
        }
        try {
            BridgeCall.stopXray();
        } catch (Throwable th2) {
            VpnLog.logError("core: остановка ядра сорвалась", th2);
        }
        try {
            RenreNo.resetDNS();
        } catch (Throwable th3) {
            VpnLog.logError("core: resetDNS отказал", th3);
        }
        // Flushing after teardown picks up shutdown messages and any final error code.
        flushLogs();
        this.socksPort = 0;
        this.httpPort = 0;
    }

    /**
     * Each step either returns Failed with a code and message or continues; success returns
     * Started, and unexpected throwables are rethrown unchecked. Later steps that fail call stop
     * to undo what was already started.
     */
    public final TunnelHelper start(TunnelStartRequest request) {
        try {
            TunNative tunNative = TunNative.INSTANCE;
            if (!tunNative.isLoaded()) {
                return new Failed("tun_bridge_missing", "libproxella_tun.so не загрузилась");
            }
            String xrayVersion = BridgeCall.xrayVersion();
            if (xrayVersion == null) {
                return new Failed("core_missing", "ядро не отвечает");
            }
            JSONObject state = BridgeCall.call("getXrayState", null, true).data;
            // A core that reports running, or a core that is down while the native tunnel still
            // runs, is stopped first; a missing state counts as not running.
            if (state == null ? true : !state.optBoolean("running", false)) {
                boolean nativeIsRunning;
                if (tunNative.isLoaded()) {
                    try {
                        nativeIsRunning = tunNative.nativeIsRunning();
                    } catch (Throwable th) {
                        VpnLog.logError("tun bridge: опрос состояния сорвался", th);
                        nativeIsRunning = false;
                    }
                } else {
                    nativeIsRunning = false;
                }
                if (nativeIsRunning) {
                    VpnLog.log("core: прошлый запуск не погашен — гасим перед стартом", "info");
                    stop("restart");
                }
            } else {
                VpnLog.log("core: прошлый запуск не погашен — гасим перед стартом", "info");
                stop("restart");
            }
            // take two free loopback ports from the OS for the socks and http inbounds
            ValuePair ports;
            try {
                InetAddress address = InetAddress.getByName("127.0.0.1");
                // Both sockets are open at once, so the OS hands out two different ports, with
                // backlog 1 on 127.0.0.1. They are closed again so the core can bind them.
                ServerSocket socksSocket = new ServerSocket(0, 1, address);
                try {
                    ServerSocket httpSocket = new ServerSocket(0, 1, address);
                    try {
                        ports = new ValuePair(socksSocket.getLocalPort(), httpSocket.getLocalPort());
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(httpSocket, th);
                        throw th;
                    }
                    httpSocket.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(socksSocket, th);
                    throw th;
                }
                socksSocket.close();
            } catch (Throwable th) {
                VpnLog.logError("core: порты не выделились", th);
                ports = null;
            }
            if (ports == null) {
                return new Failed("core_port_denied", "ОС не выдала свободные порты на петлю");
            }
            Context context = this.context;
            HashMap offsets = LogFiles.readOffsets;
            File[] fileArr = {LogFiles.xrayErrorFile(context), LogFiles.hevLogFile(context), new File(LogFiles.logDir(context), "welbelix-notes.log")};
            // Each of the three files over 262144 bytes is renamed to a ".1" copy, replacing an
            // older one. Its offset is then set to its current length, so this session's flushLogs
            // reads only new lines.
            for (int index = 0; index < 3; index++) {
                File file = fileArr[index];
                try {
                    if (file.exists() && file.length() > 262144L) {
                        File rotated = new File(file.getParentFile(), file.getName() + ".1");
                        if (rotated.exists()) {
                            rotated.delete();
                        }
                        file.renameTo(rotated);
                    }
                    offsets.put(file.getName(), file.length());
                } catch (Throwable th) {
                    VpnLog.logError("core log: подготовка " + file.getName() + " сорвалась", th);
                }
            }
            // The route pass also starts from the current end of the core error log.
            offsets.put("routes:xray-error.log", LogFiles.xrayErrorFile(context).length());
            this.lastError = "";
            this.errorCode = 0;
            this.errorKind = "";
            XrayLogFilter xrayLogFilter = logState;
            synchronized (xrayLogFilter) {
                // Per-code tracking starts fresh for each start.
                xrayLogFilter.seenCodes.clear();
            }
            TrafficMonitor trafficMonitor = StatsRegistry.stats;
            // True whenever the request carries an IPv6 setting.
            boolean hasIpv6 = request.ipv6 != null;
            synchronized (trafficMonitor) {
                trafficMonitor.v6Seen = hasIpv6;
            }
            String configJson = request.coreConfigJson;
            int socksInPort = ((Number) ports.first).intValue();
            int httpInPort = ((Number) ports.second).intValue();
            boolean debugLog = request.coreDebugLog;
            PreparedConfig prepared;
            try {
                JSONObject config = new JSONObject(configJson);
                JSONArray inbounds = config.optJSONArray("inbounds");
                String user = "";
                String pass = "";
                boolean hasSocks = false;
                boolean hasHttp = false;
                if (inbounds != null) {
                    int length = inbounds.length();
                    for (int index = 0; index < length; index++) {
                        // Inbounds are matched by tag; any other tags are left untouched.
                        JSONObject inbound = inbounds.optJSONObject(index);
                        if (inbound != null) {
                            String tag = inbound.optString("tag");
                            if (Intrinsics.areEqual(tag, "socks-in")) {
                                inbound.put("port", socksInPort);
                                JSONObject settings = inbound.optJSONObject("settings");
                                JSONArray accounts;
                                JSONObject account;
                                // A socks-in without settings or accounts leaves user and pass
                                // empty.
                                if (settings != null && (accounts = settings.optJSONArray("accounts")) != null) {
                                    account = accounts.optJSONObject(0);
                                } else {
                                    account = null;
                                }
                                if (account != null) {
                                    user = account.optString("user");
                                    pass = account.optString("pass");
                                }
                                hasSocks = true;
                            } else if (Intrinsics.areEqual(tag, "http-in")) {
                                inbound.put("port", httpInPort);
                                hasHttp = true;
                            }
                        }
                    }
                }
                // socks-in is required because hev connects to it; a missing http-in only logs a
                // note.
                if (!hasSocks) {
                    VpnLog.log("core_config_invalid: во входах нет socks-in", "info");
                    prepared = null;
                } else {
                    if (!hasHttp) {
                        VpnLog.log("core: входа http-in нет — проба Dart работать не будет", "info");
                    }
                    // Any log section in the supplied config is replaced, so the core writes its
                    // errors where flushLogs reads them.
                    config.put("log", buildLogConfig(debugLog));
                    prepared = new PreparedConfig(Objects.requireNonNull(config.toString()), user, pass, hasHttp);
                }
            } catch (Throwable th) {
                VpnLog.logError("core_config_invalid: конфиг не разобрался", th);
                prepared = null;
            }
            if (prepared == null) {
                // A parse error and a missing socks-in both end with the same code and message.
                return new Failed("core_config_invalid", "в конфиге нет входа socks-in");
            }
            // The ports and credentials are published only once the config is accepted.
            this.socksPort = ((Number) ports.first).intValue();
            this.httpPort = prepared.hasHttpInbound ? ((Number) ports.second).intValue() : 0;
            this.configUser = prepared.user;
            this.configPass = prepared.pass;
            BridgeCall bridgeCall = dialerBridge;
            reconnecting = false;
            lastDialTime = 0L;
            dialFailures = 0;
            // The static flag makes registration happen once per process; if it throws, the flag
            // stays false and the next start tries again.
            if (!BridgeCall.dialerRegistered) {
                try {
                    RenreNo.registerDialerController(bridgeCall);
                    BridgeCall.dialerRegistered = true;
                    VpnLog.log("core: контроллер диалера зарегистрирован", "info");
                } catch (Throwable th) {
                    VpnLog.logError("core: регистрация диалера сорвалась", th);
                }
            }
            // A missing socket protector is only logged; the start goes on.
            if (TunnelHelper.socketProtector == null) {
                VpnLog.log("core: защищать сокеты некому — служба не привязана", "info");
            }
            // resolver of the underlying (non-VPN) network, with a public fallback
            String dnsServer = null;
            try {
                ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    search:
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // Only non-VPN networks with internet access are searched. The first IPv4
                        // resolver found is used on port 53.
                        if (networkCapabilities != null && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            if (linkProperties != null) {
                                for (InetAddress next : linkProperties.getDnsServers()) {
                                    if (next instanceof Inet4Address) {
                                        String hostAddress = next.getHostAddress();
                                        if (hostAddress == null) {
                                            continue;
                                        }
                                        dnsServer = hostAddress + ":53";
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                VpnLog.logError("core: DNS нижней сети не прочитался", th);
            }
            if (dnsServer == null) {
                // The fallback is used when no network, resolver or IPv4 address is found, or the
                // lookup throws.
                dnsServer = "8.8.8.8:53";
            }
            VpnLog.log("core: резолвер ядра " + dnsServer + (dnsServer.equals("8.8.8.8:53") ? " (запасной: DNS нижней сети не прочитался)" : ""), "info");
            try {
                RenreNo.setDNS(bridgeCall, dnsServer);
            } catch (Throwable th) {
                VpnLog.logError("core: setDNS(" + dnsServer + ") отказал", th);
            }
            // The prepared JSON, with patched ports and log section, is what the core runs.
            Answer answer = BridgeCall.call("runXray", new JSONObject().put("xrayJson", prepared.json), true);
            String runError;
            if (answer.ok) {
                runError = null;
            } else {
                runError = answer.error;
                // An empty error is replaced with fixed text, so classification and the returned
                // Failed always have a message.
                if (runError.length() == 0) {
                    runError = "ядро не назвало причину";
                }
            }
            // Log lines are classified first, so the run error below decides lastError rather than
            // an earlier log line.
            flushLogs();
            if (runError != null) {
                String code = ErrorClassifier.classifyError(runError);
                if (code == null) {
                    // An unclassified run error is reported as core_cfg_rejected.
                    code = "core_cfg_rejected";
                }
                this.lastError = code;
                this.errorKind = "";
                int httpStatusValue;
                if (code.equals("core_net_http_status")) {
                    Integer httpStatus;
                    if (runError.length() == 0) {
                        httpStatus = null;
                    } else {
                        httpStatus = ErrorClassifier.parseHttpStatus(runError.toLowerCase(Locale.ROOT));
                    }
                    httpStatusValue = httpStatus != null ? httpStatus : 0;
                } else {
                    httpStatusValue = 0;
                }
                this.errorCode = httpStatusValue;
                LogFiles.INSTANCE.appendNote(context, "runXray: ".concat(runError));
                VpnLog.log("core_start_fail node=" + request.nodeTag + " code=" + code, "error");
                // stop flushes logs again, but the fields set above come from the run error and
                // stay unless a later log line classifies.
                stop("start_failed");
                return new Failed(code, runError);
            }
            JSONObject stateAfterStart = BridgeCall.call("getXrayState", null, true).data;
            // A core that accepted the config but does not report running, or gives no state, is
            // treated as failed.
            if (stateAfterStart == null ? true : !stateAfterStart.optBoolean("running", false)) {
                VpnLog.log("core_start_fail node=" + request.nodeTag + " ядро не считает себя живым", "error");
                LogFiles.INSTANCE.appendNote(context, "ядро не считает себя живым сразу после старта");
                stop("not_running");
                return new Failed("core_start_fail", "ядро не поднялось");
            }
            // Clearing the parked snapshot makes getStats read live tunnel stats for this session.
            this.routeHolder.value = null;
            int tunFd = request.tunFd;
            int socksPortValue = ((Number) ports.first).intValue();
            String user = prepared.user;
            String pass = prepared.pass;
            int mtu = request.mtu;
            File hevLogFile = LogFiles.hevLogFile(context);
            String logLevel = request.coreDebugLog ? "debug" : "warn";
            RunState outcome;
            bridgeStart:
            {
                // Checks run in order: library loaded, descriptor non-negative, port from 1 to
                // 65535, MTU from 1280 to 8500. For example, MTU 9000 gives tun_bridge_mtu.
                if (!tunNative.isLoaded()) {
                    outcome = new FailureResult("tun_bridge_missing", "libproxella_tun.so не загрузилась");
                } else if (tunFd < 0) {
                    outcome = new FailureResult("tun_bridge_fd", "дескриптор туннеля " + tunFd);
                } else if (!(1 <= socksPortValue && socksPortValue < 65536)) {
                    outcome = new FailureResult("tun_bridge_no_socks", "ядро не назвало порт socks5 (" + socksPortValue + ")");
                } else if (!(1280 <= mtu && mtu < 8501)) {
                    outcome = new FailureResult("tun_bridge_mtu", "MTU " + mtu + " вне 1280..8500");
                } else {
                    // A level outside the allowed set falls back to warn.
                    if (!TunBridge.LOG_LEVELS.contains(logLevel)) {
                        logLevel = "warn";
                    }
                    String absolutePath = hevLogFile.getAbsolutePath();
                    // hev-socks5-tunnel YAML config; single quotes inside values are doubled
                    StringBuilder hevConfig = new StringBuilder();
                    hevConfig.append("tunnel:\n  mtu: ");
                    hevConfig.append(mtu);
                    hevConfig.append("\nsocks5:\n  address: 127.0.0.1\n  port: ");
                    hevConfig.append(socksPortValue);
                    hevConfig.append("\n  udp: 'udp'\n");
                    // Credentials are written only when both are non-empty; a user with no
                    // password leaves hev unauthenticated.
                    if (user.length() > 0 && pass.length() > 0) {
                        hevConfig.append("  username: '");
                        // Doubling quotes keeps values valid inside YAML single quotes; for
                        // example O'Neil becomes 'O''Neil'.
                        hevConfig.append(StringsKt.replace(user, "'", "''", false));
                        hevConfig.append("'\n  password: '");
                        hevConfig.append(StringsKt.replace(pass, "'", "''", false));
                        hevConfig.append("'\n");
                    }
                    hevConfig.append("misc:\n  read-write-timeout: 300000\n  log-level: ");
                    hevConfig.append(logLevel);
                    hevConfig.append('\n');
                    if (absolutePath != null) {
                        hevConfig.append("  log-file: '");
                        hevConfig.append(StringsKt.replace(absolutePath, "'", "''", false));
                        hevConfig.append("'\n");
                    }
                    String hevConfigText = hevConfig.toString();
                    int nativeStart;
                    try {
                        // 0 means started; any other value is mapped to a failure code by
                        // errorCodeName.
                        nativeStart = tunNative.nativeStart(tunFd, hevConfigText);
                    } catch (Throwable th) {
                        VpnLog.logError("tun bridge: вызов старта сорвался", th);
                        outcome = new FailureResult("tun_bridge_link", th.getClass().getSimpleName());
                        // Leaving the labelled block keeps the link failure as the outcome.
                        break bridgeStart;
                    }
                    if (nativeStart != 0) {
                        VpnLog.log("tun bridge: старт отказал, код " + nativeStart + " (" + TunBridge.errorCodeName(nativeStart) + ")", "info");
                        outcome = new FailureResult(TunBridge.errorCodeName(nativeStart), "hev вернул " + nativeStart);
                    } else {
                        outcome = IdleResult.INSTANCE;
                    }
                }
            }
            // Flushed before the outcome check, so hev start messages are classified even on
            // failure.
            flushLogs();
            if (outcome instanceof FailureResult) {
                FailureResult failure = (FailureResult) outcome;
                VpnLog.log("tun bridge: старт отказал ".concat(failure.code), "error");
                LogFiles.INSTANCE.appendNote(context, "hev start: " + failure.code + " " + failure.message);
                // stop also shuts the core down, since it was already running.
                stop("bridge_failed");
                return new Failed(failure.code, failure.message);
            }
            String hevVersion;
            if (tunNative.isLoaded()) {
                try {
                    hevVersion = tunNative.nativeVersion();
                } catch (Throwable th) {
                    VpnLog.logError("tun bridge: версия не читается", th);
                    hevVersion = null;
                }
            } else {
                hevVersion = null;
            }
            String hevVersionText = hevVersion == null ? "?" : hevVersion;
            // The http field shows the reserved port even when httpPort was set to 0 for a config
            // without http-in.
            VpnLog.log("core up: xray=" + xrayVersion + " hev=" + hevVersionText + " node=" + request.nodeTag + " socks=" + ports.first + " http=" + ports.second + " mtu=" + request.mtu, "info");
            // Successful start returns Started.INSTANCE.
            return Started.INSTANCE;
        } catch (Throwable th) {
            // The throwable is rethrown unchanged, including checked ones such as JSONException.
            throw rethrow(th);
        }
    }

    /**
     * Prefers the snapshot parked by stop. After a live read it checks the holder again, so a
     * snapshot stored meanwhile wins over the live values.
     */
    public final TunnelStats getStats() {
        ValueHolder holder = this.routeHolder;
        StatsSlot statsSlot = holder.value;
        if (statsSlot != null) {
            return (TunnelStats) statsSlot.stats;
        }
        TunnelStats vpnStatsNow = TunBridge.readStats();
        StatsSlot statsSlot2 = holder.value;
        if (statsSlot2 != null) {
            return (TunnelStats) statsSlot2.stats;
        }
        return vpnStatsNow;
    }

    // lets checked exceptions (JSONException) pass through without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as it is; the return
        // type only lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
