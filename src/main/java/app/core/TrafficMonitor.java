/*
 * Counts connections per traffic group and turns those counts into one report line per window. The
 * constructor gives each tag in TAGS a ConnCounts entry in routeCounters, in insertion order.
 * activeRoutes lists each group that has direct connections, plus v6. buildReport compares that
 * list with knownRoutes, so the result is either a plain svc info line or a svc alert warn line
 * that names the new keys. It then resets every counter and the window.
 */
package app.core;

import e4.l_2;
import e4.x_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/** Сводка подключений по группам трафика; при появлении новой активной группы
 *  отчёт становится svc alert с причиной. */
public final class TrafficMonitor {
    /**
     * Sets the report order: routeCounters is a LinkedHashMap filled from this list, so reports
     * list tg, yt, ig, wa in that order.
     */
    public static final List<String> TAGS = CollectionsKt.listOf(new String[]{"tg", "yt", "ig", "wa"});
    public static final Set<String> TELEGRAM_PREFIXES = SetsKt.setOf(new String[]{"91.108", "149.154", "91.105", "185.76"});
    public static final Set<String> IPV6_PREFIXES = SetsKt.setOf(new String[]{"2001:b28", "2001:67c", "2a0a:f280"});
    public static final Object DOMAIN_GROUPS = x_2.Z(new d4.c_2[]{
        new d4.c_2("tg", CollectionsKt.listOf(new String[]{"telegram.org", "t.me"})),
        new d4.c_2("yt", CollectionsKt.listOf(new String[]{"googlevideo.com", "youtube.com", "ytimg.com"})),
        new d4.c_2("ig", CollectionsKt.listOf(new String[]{"cdninstagram.com", "instagram.com", "fbcdn.net"})),
        new d4.c_2("wa", CollectionsKt.listOf(new String[]{"whatsapp.net", "whatsapp.com"}))
    });

    public final SupplierFunction clock;
    public final LinkedHashMap<String, ConnCounts> routeCounters = new LinkedHashMap<>();
    public int allCount;
    public int v6Count;
    public long windowStart = -1;   // начало окна, мс; -1 — окно пустое

    /**
     * buildReport clears this to -1 together with the window.
     */
    public long lastReportTime = -1;

    public boolean partial;
    public boolean v6Seen;
    public TrafficMonitor(SupplierFunction clock) {
        this.clock = clock;
        for (String tag : TAGS) routeCounters.put(tag, new ConnCounts());
    }

    public final ArrayList<ReportEntry> activeList = new ArrayList<>();
    public Set<String> knownRoutes = SetsKt.emptySet();

    public ArrayList<String> activeRoutes() {
        ArrayList<String> active = new ArrayList<>(TAGS.size() + 1);
        for (Map.Entry<String, ConnCounts> e : routeCounters.entrySet()) {
            String tag = e.getKey();
            ConnCounts c = e.getValue();
            if (c.direct > 0) active.add(tag + "_direct");
        }
        // v6 counts as active only while v6Seen is false. For example, v6Count 3 with v6Seen true
        // adds nothing.
        if (v6Count > 0 && !v6Seen) active.add("v6");
        return active;
    }

    public ReportEntry buildReport(long now, String reason) {
        ArrayList<String> active = activeRoutes();
        ArrayList<String> newKeys = new ArrayList<>();
        for (String k : active) {
            if (!knownRoutes.contains(k)) newKeys.add(k);
        }
        // The span is in whole minutes, rounded down; a window start 150000 ms back gives span=2m.
        long spanMin = (now - windowStart) / 60_000;
        StringBuilder sb = new StringBuilder(200);
        if (newKeys.isEmpty())
            sb.append("svc");
        else
            sb.append("svc alert why=").append(l_2.R(newKeys, ",", null, null, null, 62));
        sb.append(" span=").append(spanMin).append("m all=").append(allCount).append(" ");
        sb.append(l_2.R(routeCounters.entrySet(), " · ", null, null, new StatsFunction(2), 30));
        sb.append(" · v6_all=").append(v6Count);
        if (partial) sb.append(" partial=1");
        // reason is appended directly with no separator, so any spacing it needs must already be
        // inside it.
        sb.append(reason);
        String line = sb.toString();
        // New keys are added to knownRoutes, so the same key stops triggering an alert while it
        // stays known. With no new keys, knownRoutes is rebuilt from the current active list, so a
        // group that went quiet can alert again later.
        knownRoutes = newKeys.isEmpty() ? l_2.X(active) : SetsKt.plus(knownRoutes, newKeys);
        // Clearing every counter and the window here makes the next report cover only connections
        // counted after this one.
        for (ConnCounts c : routeCounters.values()) {
            c.total = 0; c.direct = 0; c.blocked = 0;
        }
        allCount = 0;
        v6Count = 0;
        partial = false;
        windowStart = -1;
        lastReportTime = -1;
        // The level is warn exactly when the line is an alert.
        return new ReportEntry(line, newKeys.isEmpty() ? "info" : "warn");
    }
}
