/*
 * Turns the platform's recorded process exits into flat maps and log lines. recentExits asks the
 * exit history for this package and keeps only exits newer than a timestamp stored in shared
 * preferences. It advances that timestamp to the newest exit, then runs each new exit through
 * toMap and logExit and returns the maps. toMap names the reason and importance codes, sorts the
 * exit into a verdict, and for crashes and ANRs reads the head of the trace to build a short
 * signature. logExit reads the same keys back, so key names and value types must stay in step
 * between the two.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import collections.CollectionUtils;
import kotlin.collections.EmptyList;
import app.compat.ExitHistory;
import app.support.PatternMatch;
import kotlin.text.Charsets;
import app.text.FieldList;
import app.text.LineIterator;
import app.text.LinePattern;
import app.text.Strings;
import app.hashing.HashUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class ProcessExitTracker {

    public static volatile long connectedAtMs;
    // "at pkg.Class.method(File:123)": group 1 is the method, group 2 the optional line number
    public static final LinePattern stackFrame = new LinePattern("^at\\s+([\\w.$]+)\\([^:)]*(?::(\\d+))?\\)");
    // exception class name, optionally after "Caused by:"
    public static final LinePattern causeLine = new LinePattern("^(?:Caused by:\\s*)?([\\w.$]+(?:Exception|Error|Throwable)[\\w.$]*)");

    /**
     * Caps on crash-signature work: at most 16384 trace bytes are read, at most 10 frame or
     * exception entries are kept, and the joined text goes through Strings.truncate with 700.
     */
    private static final int RAW_READ_CAP = 16384;
    private static final int FRAME_CAP = 10;
    private static final int SIG_CAP = 700;

    /**
     * Produces a map with keys reason, reasonCode, subReason, importance, verdict, atMs, pssKb,
     * rssKb, summary and localDescription, plus crashSig only when a signature was built. logExit
     * relies on these keys, on subReason being an Integer, and on atMs and pssKb being Longs.
     */
    public static HashMap toMap(ApplicationExitInfo info) {
        HashMap map = new HashMap<String, Object>(9);
        map.put("reason", switch (info.getReason()) {
            case ApplicationExitInfo.REASON_UNKNOWN -> "unknown";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED -> "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory";
            case ApplicationExitInfo.REASON_CRASH -> "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native";
            case ApplicationExitInfo.REASON_ANR -> "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource";
            case ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died";
            case ApplicationExitInfo.REASON_OTHER -> "other";
            case ApplicationExitInfo.REASON_FREEZER -> "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated";
            // Reason codes outside this table get a name built by HashUtil.prefixed from the raw
            // code and "code_"; reasonCode below keeps the raw number in every case.
            default -> HashUtil.prefixed(info.getReason(), "code_");
        });
        map.put("reasonCode", info.getReason());
        map.put("subReason", info.getStatus());
        map.put("importance", switch (info.getImportance()) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "foreground_service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "top_sleeping";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> "gone";
            default -> HashUtil.prefixed(info.getImportance(), "code_");
        });
        // Only these four importance levels make visibleProc true; top_sleeping, service, cached,
        // gone and unlisted codes give false.
        boolean visibleProc = switch (info.getImportance()) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                 ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE,
                 ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
                 ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> true;
            default -> false;
        };
        // Crashes, ANRs and init failures are our_crash; low memory and excessive resource use are
        // memory; self exit and package update are self_exit. Other reasons depend on visibleProc:
        // REASON_SIGNALED in a foreground-service process gives live_service_killed, but in a
        // cached process gives background_killed. UNKNOWN and OTHER keep their own names when not
        // visible.
        String verdict = switch (info.getReason()) {
            case ApplicationExitInfo.REASON_ANR,
                 ApplicationExitInfo.REASON_CRASH,
                 ApplicationExitInfo.REASON_CRASH_NATIVE,
                 ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "our_crash";
            case ApplicationExitInfo.REASON_LOW_MEMORY,
                 ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "memory";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "self_exit";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "self_exit";
            case ApplicationExitInfo.REASON_UNKNOWN -> visibleProc ? "live_service_killed" : "unknown";
            case ApplicationExitInfo.REASON_OTHER -> visibleProc ? "live_service_killed" : "other";
            default -> visibleProc ? "live_service_killed" : "background_killed";
        };
        map.put("verdict", verdict);
        map.put("atMs", info.getTimestamp());
        map.put("pssKb", info.getPss());
        map.put("rssKb", info.getRss());
        String summary = null;
        // getProcessStateSummary may throw or return null; either way summary stays null instead
        // of failing the whole map.
        try {
            byte[] b = info.getProcessStateSummary();
            summary = b != null ? new String(b, Charsets.UTF_8) : null;
        } catch (Throwable ignored) {
        }
        map.put("summary", summary);
        String description = info.getDescription();
        // A null description is stored as an empty string, which logExit then skips.
        map.put("localDescription", description == null ? "" : description);
        String crashSig = null;
        // Only Java crashes, native crashes and ANRs get a trace-based signature; init failures
        // count as our_crash but get none.
        if (info.getReason() == ApplicationExitInfo.REASON_CRASH
                || info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                || info.getReason() == ApplicationExitInfo.REASON_ANR) {
            String trace = null;
            try {
                InputStream in = info.getTraceInputStream();
                if (in != null) {
                    String text;
                    // The stream is closed by try-with-resources. The loop fills buf until 16384
                    // bytes are read or read reports end of stream, so a 40000-byte trace yields
                    // only its first 16384 bytes as text.
                    try (InputStream s = in) {
                        byte[] buf = new byte[RAW_READ_CAP];
                        int off = 0;
                        int n;
                        while (off < RAW_READ_CAP && (n = s.read(buf, off, RAW_READ_CAP - off)) > 0) {
                            off += n;
                        }
                        text = new String(buf, 0, off, Charsets.UTF_8);
                    }
                    trace = text;
                }
            } catch (Throwable t) {
                // A read failure is logged and leaves trace null, so the map is still returned,
                // just without crashSig.
                VpnLog.logError("exit: трасса не прочиталась", t);
            }
            if (trace != null) {
                List frames = new ArrayList(12);
                LineIterator lines = new LineIterator(trace);
                while (lines.hasNext()) {
                    // Lines are trimmed first so indented frames match the ^at anchor; blank lines
                    // are skipped.
                    String line = Strings.trim((String) lines.next()).toString();
                    if (line.length() == 0) continue;
                    // A frame "at a.B.run(B.java:42)" becomes "a.B.run:42"; a frame whose group 2
                    // comes back empty keeps just the method name.
                    PatternMatch fm = LinePattern.match(stackFrame, line);
                    if (fm != null) {
                        String method = (String) ((FieldList) fm.getGroups()).get(1);
                        String lineNo = (String) ((FieldList) fm.getGroups()).get(2);
                        frames.add(lineNo.length() == 0 ? method : method + ":" + lineNo);
                    } else {
                        // Lines that are not frames are checked for an exception class name, so
                        // "Caused by: java.io.IOException: x" adds "java.io.IOException"; other
                        // lines add nothing.
                        PatternMatch cm = LinePattern.match(causeLine, line);
                        String exception = null;
                        if (cm != null) {
                            exception = (String) ((FieldList) cm.getGroups()).get(1);
                            if (exception != null) frames.add(exception);
                        }
                    }
                    // Stops after 10 entries, with frames and exception names counted together.
                    if (frames.size() >= FRAME_CAP) break;
                }
                if (!frames.isEmpty()) {
                    // Entries are joined with " | ", for example "java.lang.IllegalStateException
                    // | a.B.run:42". If no line matched, crashSig stays null and the key is left
                    // out of the map.
                    crashSig = Strings.truncate(SIG_CAP, CollectionUtils.join(frames, " | ", null, null, null, 62));
                }
            }
        }
        if (crashSig != null) map.put("crashSig", crashSig);
        return map;
    }

    /**
     * Returns an empty list below API level 30, where ApplicationExitInfo does not exist. It also
     * returns one when no ActivityManager is available, when nothing is newer than the stored
     * watermark, or after any failure, which is logged.
     */
    public static List recentExits(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return EmptyList.INSTANCE;
        try {
            ActivityManager am = null;
            try { am = c.getApplicationContext().getSystemService(ActivityManager.class); } catch (Throwable ignored) {}
            if (am == null) return EmptyList.INSTANCE;
            Iterable all = ExitHistory.exitsFor(am, c.getPackageName());
            // The watermark defaults to 0, so on first use every exit the history returns counts
            // as new.
            long seenAt = 0;
            try {
                seenAt = c.getApplicationContext().getApplicationContext()
                        .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                        .getLong("exitsSeenAtMs", 0L);
            } catch (Throwable ignored) {}
            // only exits newer than the last reported one
            List fresh = new ArrayList();
            // With a stored watermark of 1000 and exits at 900, 1200 and 1500, only 1200 and 1500
            // are kept, and 1500 becomes the new watermark.
            for (Object e : all) {
                if (((ApplicationExitInfo) e).getTimestamp() > seenAt) {
                    fresh.add((ApplicationExitInfo) e);
                }
            }
            if (fresh.isEmpty()) return EmptyList.INSTANCE;
            Iterator iterator = fresh.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            long maxTs = ((ApplicationExitInfo) iterator.next()).getTimestamp();
            while (iterator.hasNext()) {
                long ts = ((ApplicationExitInfo) iterator.next()).getTimestamp();
                if (maxTs < ts) {
                    maxTs = ts;
                }
            }
            if (maxTs > 0) {
                try {
                    // commit writes synchronously before the maps are built, so these exits are
                    // marked seen even if a later step throws and the outer catch returns an empty
                    // list. If the write itself fails, it is only logged and the same exits come
                    // back on the next call.
                    c.getApplicationContext().getApplicationContext()
                            .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                            .edit().putLong("exitsSeenAtMs", maxTs).commit();
                } catch (Throwable t) {
                    VpnLog.logError("store exits seen", t);
                }
            }
            // Each new exit is logged once here, in the order the history returned it, and its map
            // goes to the caller.
            List out = new ArrayList(CollectionsKt.collectionSizeOrDefault(fresh, 10));
            for (Object ex : fresh) {
                HashMap map = toMap((ApplicationExitInfo) ex);
                logExit(map);
                out.add(map);
            }
            return out;
        } catch (Throwable t) {
            VpnLog.logError("exit: история не прочиталась", t);
            return EmptyList.INSTANCE;
        }
    }

    /**
     * Builds one line from a toMap result, such as "process_exit: crash verdict=our_crash
     * importance=foreground pss_kb=52000 sig=a.B.run:42". Each optional part is appended only when
     * present and non-empty, non-zero or positive.
     */
    public static void logExit(HashMap e) {
        Object rawVerdict = e.get("verdict");
        String verdict = rawVerdict instanceof String ? (String) rawVerdict : null;
        String vd = verdict != null ? verdict : "unknown";
        StringBuilder sb = new StringBuilder();
        sb.append("process_exit: ").append(e.get("reason")).append(" verdict=").append(vd);
        Object rawImportance = e.get("importance");
        String importance = rawImportance instanceof String ? (String) rawImportance : null;
        if (importance != null && importance.length() > 0) sb.append(" importance=").append(importance);
        Object rawSub = e.get("subReason");
        // These type checks mirror the boxed types toMap stores; a value of any other type is
        // treated as absent.
        Integer sub = rawSub instanceof Integer ? (Integer) rawSub : null;
        if (sub != null && sub != 0) sb.append(" sub=").append(sub);
        Object rawPss = e.get("pssKb");
        Long pss = rawPss instanceof Long ? (Long) rawPss : null;
        if (pss != null && pss > 0) sb.append(" pss_kb=").append(pss);
        Object rawAt = e.get("atMs");
        Long at = rawAt instanceof Long ? (Long) rawAt : null;
        if (at != null && at > 0) sb.append(" at_ms=").append(at);
        Object rawSummary = e.get("summary");
        String summary = rawSummary instanceof String ? (String) rawSummary : null;
        if (summary != null && summary.length() > 0) sb.append(" [").append(summary).append(']');
        Object rawDesc = e.get("localDescription");
        String desc = rawDesc instanceof String ? (String) rawDesc : null;
        if (desc != null && desc.length() > 0) sb.append(" (").append(desc).append(')');
        Object rawSig = e.get("crashSig");
        String sig = rawSig instanceof String ? (String) rawSig : null;
        if (sig != null && sig.length() > 0) sb.append(" sig=").append(sig);
        String line = sb.toString();
        // self_exit logs as info, and background_killed and other log as warn. Everything else is
        // error, including a missing verdict shown as unknown, live_service_killed, memory and
        // our_crash.
        String level = switch (vd) {
            case "self_exit" -> "info";
            case "background_killed", "other" -> "warn";
            default -> "error";
        };
        VpnLog.log(line, level);
    }
}
