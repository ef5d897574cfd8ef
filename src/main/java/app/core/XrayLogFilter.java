/*
 * Throttles core log output. The first session failure of each reason and the first occurrence of
 * each error code come back at once as LogEntry values; repeats only bump counters and return
 * null. The two flush methods turn the stored counts into one info summary each and then reset
 * those counts. Session reasons are forgotten after 30 minutes without session lines, but seen
 * error codes stay for the life of the object.
 */
package app.core;

import e4.l_2;

import v4.e_2;
import v4.g_2;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Фильтр лога ядра: первая ошибка каждого вида пишется сразу, повторы копятся и выводятся сводкой. */
public final class XrayLogFilter {
    public final SupplierFunction clock;
    public final HashSet<String> seenCodes = new HashSet<>();
    public final LinkedHashMap<String, Integer> codeCounts = new LinkedHashMap<>();
    public long codeWindowStart = -1;

    public final HashSet<String> seenReasons = new HashSet<>();
    public int authCount, handshakeCount, otherCount;
    public String sampleOther;
    public long sessionWindowStart = -1;
    public long lastSummaryTime = -1;
    public long reasonWindowStart = -1;
    public long lastReasonTime = -1;
    public final HashSet<String> seenSessionReasons = new HashSet<>();

    public XrayLogFilter(SupplierFunction clock) { this.clock = clock; }

    public static final e_2 STARTED_PATTERN =
        new e_2("\\bcore: Xray \\S+ started\\s*$");

    // --- session-строки ---

    public LogEntry onSessionLine(String line) {
        // The clock result is treated as milliseconds; the windows divide by 60_000 per minute and
        // 1000 per second.
        long now = ((Number) clock.invoke()).longValue();
        // После 30 минут тишины причины снова пишутся в лог по первому разу.
        if (reasonWindowStart < 0 || (now - lastReasonTime) >= 30L * 60_000) {
            reasonWindowStart = now;
            seenSessionReasons.clear();
        }
        lastReasonTime = now;

        String lower = line.toLowerCase(Locale.ROOT);
        String reasonKey;
        // The checks run in order, so a line that passes the first test is auth even if it would
        // also pass the handshake test. Everything else is other.
        if (g_2.B(lower, "read auth")) reasonKey = "auth";
        else if (g_2.B(lower, "session handshake")) reasonKey = "handshake";
        else reasonKey = "other";

        // The first line of each reason in the current window comes back at once as an error
        // entry. It is not counted in the summary, and it stamps lastSummaryTime.
        if (seenSessionReasons.add(reasonKey)) {
            lastSummaryTime = now;
            return new LogEntry("core: " + line, "error");
        }

        // The session window starts at the first counted repeat, which is when all three counters
        // are still zero.
        if (authCount + handshakeCount + otherCount == 0)
            sessionWindowStart = now;

        if (reasonKey.equals("auth")) authCount++;
        else if (reasonKey.equals("handshake")) handshakeCount++;
        else {
            otherCount++;
            // Only the first other line after a flush is kept as the sample.
            if (sampleOther == null) {
                final String marker = "hev: [E]";
                int idx = g_2.E(line, marker, 0, true, 2);
                // idx + 8 skips the 8-character marker "hev: [E]".
                String stripped = idx >= 0 ? line.substring(idx + 8) : line;
                String s = g_2.P(stripped).toString();
                // убираем hex-префикс вида 0x7f…
                String noHex = java.util.regex.Pattern.compile("^0x[0-9a-fA-F]+\\s*").matcher(s).replaceAll("");
                sampleOther = g_2.O(160, noHex);
            }
        }
        return null;
    }

    public LogEntry flushSessionSummary(long now) {
        int total = authCount + handshakeCount + otherCount;
        // The span is in whole seconds. With nothing counted, sessionWindowStart is -1 and span is
        // 0; 5 repeats spread over 12500 ms report 12 s.
        long span = sessionWindowStart >= 0 ? (now - sessionWindowStart) / 1000 : 0;
        String sampleSuffix = sampleOther != null ? "; образец other: " + sampleOther : "";
        String msg = "hev: сорвано socks-сессий " + total + " за " + span +
            " с (auth=" + authCount + " handshake=" + handshakeCount + " other=" + otherCount + ")"
            + sampleSuffix + " — строки в файле моста";
        // Resetting here makes the next repeat open a fresh window and take a new sample.
        authCount = 0;
        handshakeCount = 0;
        otherCount = 0;
        sampleOther = null;
        sessionWindowStart = -1;
        lastSummaryTime = now;
        return new LogEntry(msg, "info");
    }

    // --- error-code строки ---

    public LogEntry onCodeLine(String code) {
        // Each distinct code is reported once as warn for the object's lifetime, because seenCodes
        // is never cleared; later repeats only feed codeCounts.
        if (seenCodes.add(code)) {
            return new LogEntry("core code=" + code, "warn");
        }
        // The code window starts at the first repeat after a flush, since flushCodeSummary empties
        // codeCounts.
        if (codeCounts.isEmpty()) codeWindowStart = ((Number) clock.invoke()).longValue();
        Integer cur = codeCounts.get(code);
        int c = cur != null ? cur : 0;
        codeCounts.put(code, c + 1);
        return null;
    }

    public LogEntry flushCodeSummary(long now) {
        // Whole minutes since the first counted repeat; 150000 ms gives 2.
        long span = (now - codeWindowStart) / 60_000;
        String dump = l_2.R(codeCounts.entrySet(), " ", null, null, new StatsFunction(1), 30);
        codeCounts.clear();
        codeWindowStart = -1;
        return new LogEntry("core codes: повторы за " + span + " мин " + dump, "info");
    }
}
