/*
 * Tracks service runs and connection series across process restarts through open-record flags kept
 * in preferences. startSeries and endSeries hold the current series in static fields and in a
 * seriesOpen record with its id, start time, starter and boot count, so a process that dies
 * mid-series leaves that record behind. initOnce reads the device boot count once per process and
 * calls recoverRun, then recoverSeries. Each clears any leftover open record and logs it either as
 * ended by a device reboot or as lost with the process. Preference failures are logged and
 * swallowed.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import pair.KeyValue;
import d4.LazyValue;
import collections.MapBuilder;
import app.vpn.state.StateProvider;
import java.util.Map;
import java.util.UUID;
import text.StringUtils;

public final class SessionTracker {
    public static final SessionTracker INSTANCE = new SessionTracker();

    public static volatile String runKey = "";
    public static volatile boolean serviceStarted;
    /** Run left open by the previous process, if it ended without service_stop. */
    public static volatile Object lastRun;
    /**
     * Set to true before recovery runs, so recovery is attempted at most once per process even
     * when it throws.
     */
    public static volatile boolean initialized;

    /**
     * Keys of the open-run record in the welbelix.tunnel preferences; renaming them loses records
     * left by the previous process.
     */
    private static final String RUN_OPEN = "runOpen";
    private static final String RUN_ID = "runId";
    private static final String RUN_AT = "runAtMs";
    private static final String RUN_BY = "runBy";
    private static final String RUN_LAUNCH = "runLaunch";
    private static final String RUN_BOOT = "runBoot";

    /** Reads a run left open by the previous process, closes it in preferences and logs how it ended. */
    public static void recoverRun(final Context context, final int boot, final FlagSupplier notify) {
        // Reading and closing the record are separate try blocks: a read failure leaves prev null
        // and skips everything, while a failed close still logs the run. Missing keys fall back to
        // empty strings, 0, and a boot count of -1 meaning unknown.
        Map<String, Object> prev = null;
        try {
            SharedPreferences stored = context.getApplicationContext()
                    .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
            if (stored.getBoolean(RUN_OPEN, false)) {
                final String runId = stored.getString(RUN_ID, "");
                final KeyValue id = new KeyValue("runId", runId == null ? "" : runId);
                final KeyValue startedAt = new KeyValue("startedAtMs", stored.getLong(RUN_AT, 0));
                final String runBy = stored.getString(RUN_BY, "");
                prev = MapBuilder.mapOf(new KeyValue[] {
                        id,
                        startedAt,
                        new KeyValue("startedBy", runBy == null ? "" : runBy),
                        new KeyValue("launchSeq", stored.getInt(RUN_LAUNCH, 0)),
                        new KeyValue("bootCount", stored.getInt(RUN_BOOT, -1))
                });
            }
        } catch (Throwable e) {
            VpnLog.logError("store run read", e);
        }
        if (prev == null) {
            return;
        }
        try {
            context.getApplicationContext()
                    .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                    .edit().putBoolean(RUN_OPEN, false).commit();
        } catch (Throwable e) {
            VpnLog.logError("store run close", e);
        }
        // a changed boot_count means the device was switched off while the run was open
        final Object boot0 = prev.get("bootCount");
        // When either boot count is -1, the run is always reported as killed. The && order means
        // notify is invoked only when both counts are known and differ.
        final int boot1 = (boot0 instanceof Integer ? (Integer) boot0 : null) != null ? ((Integer) boot0).intValue() : -1;
        if (boot1 != -1 && boot != -1 && boot1 != boot && (Boolean) notify.invoke()) {
            // Records device_boot as the stop state and returns without setting lastRun.
            TunnelHelper.storeStopState(context, "device_boot",
                    "устройство выключили с поднятым VPN");
            VpnLog.log("service_stop: run=" + prev.get("runId") + " reason=device_boot"
                            + " — служба прошлой загрузки устройства"
                            + " (by=" + prev.get("startedBy") + " launch=" + prev.get("launchSeq") + ")",
                    "info");
            return;
        }
        // Set only for a run reported as killed, never for one ended by a reboot.
        INSTANCE.lastRun = prev;
        final Object startedAtMs0 = prev.get("startedAtMs");
        // Whole seconds since the stored start, or -1 when no positive start time was stored; a
        // run stored 125400 ms ago gives 125.
        final long livedS = ((startedAtMs0 instanceof Long ? (Long) startedAtMs0 : null) != null ? ((Long) startedAtMs0).longValue() : 0) <= 0 ? -1
                : (System.currentTimeMillis() - ((startedAtMs0 instanceof Long ? (Long) startedAtMs0 : null) != null ? ((Long) startedAtMs0).longValue() : 0)) / 1000;
        VpnLog.log("service_killed: пары нет — служба ушла без service_stop"
                        + " (run=" + prev.get("runId") + " by=" + prev.get("startedBy")
                        + " launch=" + prev.get("launchSeq") + " lived_s=" + livedS + ")",
                "error");
    }

    /** Reads a series left open by the previous process, closes it in preferences and logs how it ended. */
    public static void recoverSeries(final Context context, final int boot, final FlagSupplier notify) {
        // Mirrors recoverRun for the series record, but with no launch number, stop state or
        // lastRun. It logs result=device_boot at info level or lost_with_process at error level.
        Map<String, Object> prev = null;
        try {
            SharedPreferences stored = context.getApplicationContext()
                    .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
            if (stored.getBoolean(SERIES_OPEN, false)) {
                final String storedId = stored.getString(SERIES_ID, "");
                final KeyValue id = new KeyValue("seriesId", storedId == null ? "" : storedId);
                final KeyValue startedAt = new KeyValue("startedAtMs", stored.getLong(SERIES_AT, 0));
                final String storedBy = stored.getString(SERIES_BY, "");
                prev = MapBuilder.mapOf(new KeyValue[] {
                        id,
                        startedAt,
                        new KeyValue("startedBy", storedBy == null ? "" : storedBy),
                        new KeyValue("bootCount", stored.getInt(SERIES_BOOT, -1))
                });
            }
        } catch (Throwable e) {
            VpnLog.logError("store series read", e);
        }
        if (prev == null) {
            return;
        }
        try {
            context.getApplicationContext()
                    .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                    .edit().putBoolean(SERIES_OPEN, false).commit();
        } catch (Throwable e) {
            VpnLog.logError("store series close", e);
        }
        final Object boot0 = prev.get("bootCount");
        final int boot1 = boot0 instanceof Integer ? ((Integer) boot0).intValue() : -1;
        if (boot1 != -1 && boot != -1 && boot1 != boot && (Boolean) notify.invoke()) {
            VpnLog.log("series_end: серия " + prev.get("seriesId")
                            + " оборвана выключением устройства — result=device_boot by=" + prev.get("startedBy"),
                    "info");
            return;
        }
        final Object startedAtMs0 = prev.get("startedAtMs");
        final long startedAt = startedAtMs0 instanceof Long ? ((Long) startedAtMs0).longValue() : 0;
        final long livedS = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 1000 : -1;
        VpnLog.log("series_end: серия " + prev.get("seriesId")
                        + " осталась без исхода — result=lost_with_process by=" + prev.get("startedBy")
                        + " lived_s=" + livedS,
                "error");
    }

    /**
     * Preference keys of the open-series record; renaming them loses a record left by the previous
     * process.
     */
    private static final String SERIES_OPEN = "seriesOpen";
    private static final String SERIES_ID = "seriesId";
    private static final String SERIES_AT = "seriesAtMs";
    private static final String SERIES_BY = "seriesBy";
    private static final String SERIES_BOOT = "seriesBoot";
    /** Id of the open connection series; empty when none is open. */
    public static volatile String seriesId = "";
    /**
     * Start time of the current series; endSeries reports a duration of -1 while it is 0.
     * startSeries resets the two counters below and endSeries reports them.
     */
    public static volatile long seriesStartMs;
    public static volatile int cycleCount;
    public static volatile int nodeCount;

    /** Opens a connection series and stores it in prefs. An open series is ended first as superseded. */
    public static void startSeries(final Context context, final String by) {
        // Any series still open is ended first with result superseded, and its code is set to this
        // call's by.
        final Context app = context.getApplicationContext();
        if (seriesId.length() > 0) {
            endSeries(app, "superseded", by);
        }
        // The first six characters of a random UUID string, which are hex digits.
        seriesId = StringUtils.prefix(6, UUID.randomUUID().toString());
        seriesStartMs = System.currentTimeMillis();
        cycleCount = 0;
        nodeCount = 0;
        try {
            SharedPreferences.Editor editor = app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                    .putBoolean(SERIES_OPEN, true)
                    .putString(SERIES_ID, seriesId)
                    .putLong(SERIES_AT, System.currentTimeMillis())
                    .putString(SERIES_BY, by);
            // Stays -1 when boot_count cannot be read, and recoverSeries then skips the reboot
            // check.
            int boot = -1;
            try {
                boot = Settings.Global.getInt(app.getContentResolver(), "boot_count");
            } catch (Throwable ignored) {
            }
            editor.putInt(SERIES_BOOT, boot).commit();
        } catch (Throwable e) {
            VpnLog.logError("store series open", e);
        }
        VpnLog.log("series_start: id=" + seriesId + " by=" + by, "info");
    }

    /** Ends the open series, if any: clears it in preferences and logs the result. */
    public static void endSeries(final Context context, final String result, final String code) {
        // Returns at once when no series is open, so repeated calls log at most one series_end.
        if (seriesId.length() <= 0) {
            return;
        }
        final String id = seriesId;
        // Cleared before the write, so a failing commit still leaves no series open in memory.
        seriesId = "";
        try {
            context.getApplicationContext()
                    .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                    .edit().putBoolean(SERIES_OPEN, false).commit();
        } catch (Throwable e) {
            VpnLog.logError("store series close", e);
        }
        final long ms = seriesStartMs > 0 ? System.currentTimeMillis() - seriesStartMs : -1;
        // Only connected and stopped log at info level; superseded or any other result logs at
        // warn.
        final boolean bad = !result.equals("connected") && !result.equals("stopped");
        VpnLog.log("series_end: id=" + id + " result=" + result + " code=" + code
                        + " cycles=" + cycleCount + " nodes=" + nodeCount + " ms=" + ms,
                bad ? "warn" : "info");
    }

    /**
     * Double-checked on the volatile initialized flag. The monitor is the instance this is called
     * on.
     */
    public void initOnce(final Context context) {
        if (!initialized) {
			Context app = context.getApplicationContext();
			synchronized (this) {
				if (!initialized) {
					initialized = true;
				} else {
					return;
				}
			}
            try {
                int boot = -1;
                try {
                    // Stays -1 when the setting cannot be read, which makes both recoveries treat
                    // the leftover record as lost with the process.
                    boot = Settings.Global.getInt(app.getContentResolver(), "boot_count");
                } catch (Throwable ignored) {
                }
                // Both suppliers share one LazyValue, and each recovery invokes its supplier only
                // when it finds a changed boot count.
                LazyValue flag = new LazyValue(new StateProvider(app, 5));
                // The run is recovered before the series, so its service_stop or service_killed
                // line is logged first.
                recoverRun(app, boot, new FlagSupplier(flag, 0));
                recoverSeries(app, boot, new FlagSupplier(flag, 1));
            } catch (Throwable e) {
                VpnLog.logError("service_killed: разбор пары сорвался", e);
            }
        }
    }
}
