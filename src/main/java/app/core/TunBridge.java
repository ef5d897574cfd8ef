package app.core;

import app.tunnel.TunnelStats;
import app.tunnel.VpnLog;


import java.util.Set;

import ru.welbelix.app.core.TunNative;
import kotlin.collections.SetsKt;

/** Обёртка над JNI-мостом TunNative: коды отказов, счётчики трафика, остановка. */
public abstract class TunBridge {
    public static final Set<String> LOG_LEVELS = SetsKt.setOf(new String[]{"debug", "info", "warn", "error"});
    /** Код отказа JNI-моста → код для журнала. */
    public static String errorCodeName(int code) {
        // Negative codes from the JNI bridge. Any other value, including an unlisted negative,
        // maps to tun_bridge_fail.
        switch (code) {
            case -1: return "tun_bridge_busy";
            case -2: return "tun_bridge_fd";
            case -3: return "tun_bridge_thread";
            case -4: return "tun_bridge_config";
            case -5: return "tun_bridge_start";
            default: return "tun_bridge_fail";
        }
    }

    /** Трафик моста по счётчикам JNI; null, если мост не загружен или счётчики недоступны. */
    public static TunnelStats readStats() {
        TunNative tun = TunNative.INSTANCE;
        if (!tun.isLoaded()) return null;
        long[] s;
        try {
            s = tun.nativeStats();
        } catch (Throwable e) {
            VpnLog.logError("tun bridge: счётчики не читаются", e);
            return null;
        }
        // Fewer than four counters gives null. Elements 3 and 1 are passed in that order, and the
        // rest are ignored.
        return s.length >= 4 ? new TunnelStats(s[3], s[1]) : null;
    }

    /** Останавливает мост и пишет в журнал причину, код выхода и трафик. */
    public static void stopTunnel(String reason, TunnelStats traffic) {
        TunNative tun = TunNative.INSTANCE;
        // If the bridge is not loaded, nothing is stopped and nothing is logged.
        if (!tun.isLoaded()) return;
        final int rc;
        try {
            rc = tun.nativeStop();
        } catch (Throwable e) {
            VpnLog.logError("tun bridge: остановка сорвалась", e);
            // After a failed stop only the error is logged, with no stop line or traffic.
            return;
        }
        String t = traffic == null ? "" : ", rx=" + traffic.rxBytes + " tx=" + traffic.txBytes;
        VpnLog.log("tun bridge: остановлен (" + reason + "), код выхода " + rc + t, "info");
    }
}
