/*
 * Function1 whose kind, fixed at construction, selects what invoke does with its argument. Kind 0
 * is the only one that changes shared data: it updates the counters of the TrafficMonitor held by
 * StatsRegistry under that object's lock. Kind 2 expects String keys with ConnCounts values, which
 * are the counters that kind 0 fills. The fallback kind only schedules work on
 * TunnelStateHolder.mainHandler.
 */
package app.core;

import e4.x_2;

import app.tunnel.ActionRunnable;
import app.tunnel.TunnelStateHolder;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * kind picks the behaviour. 0 counts a connection for a host, 1 formats an entry as key=value, 2
 * formats route counters, 3 tests for null, 4 turns a byte into two hex digits, and anything else
 * posts to the main handler.
 */
public final class StatsFunction implements Function1 {
    public final int kind;

    public StatsFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        if (i == 0) {
            String host = (String) obj;
            host.getClass();
            TrafficMonitor stats = StatsRegistry.stats;
            // All counter updates happen under the monitor's lock, so concurrent calls never
            // interleave; the early returns inside the block release the lock.
            synchronized (stats) {
                io.flutter.plugin.editing.l_2 m = w0.f_2.m(host);
                if (m == null) {
                    return Unit.INSTANCE;
                }
                String str = (String) m.b;
                boolean via = true;
                // Only a b of proxy or direct is counted, and any other value leaves every counter
                // untouched; proxy adds to total and direct adds to direct.
                if (!str.equals("proxy")) {
                    if (!str.equals("direct")) {
                        return Unit.INSTANCE;
                    }
                    via = false;
                }
                long now = ((Number) stats.clock.invoke()).longValue();
                // A gap of more than 1800000 (30 minutes in milliseconds) since the last counted
                // connection closes the previous window: a report built from lastReportTime is
                // added to activeList before counting resumes.
                if (stats.windowStart >= 0 && now - stats.lastReportTime > 1800000) {
                    stats.activeList.add(stats.buildReport(stats.lastReportTime, ""));
                }
                // A negative windowStart means no window is open yet, so the first counted
                // connection opens one at now.
                if (stats.windowStart < 0) {
                    stats.windowStart = now;
                }
                stats.lastReportTime = now;
                stats.allCount++;
                // m.a raises both the overall v6Count and, further down, the per-key blocked
                // counter.
                if (m.a) {
                    stats.v6Count++;
                }
                // When w0.f_2.t returns null, only the overall counters change.
                String t = w0.f_2.t(m);
                if (t != null) {
                    ConnCounts counts = (ConnCounts) x_2.X(stats.routeCounters, t);
                    if (via) {
                        counts.total++;
                    } else {
                        counts.direct++;
                    }
                    if (m.a) {
                        counts.blocked++;
                    }
                }
                return Unit.INSTANCE;
            }
        } else if (i == 1) {
            Map.Entry entry = (Map.Entry) obj;
            entry.getClass();
            Object key = entry.getKey();
            Object value = entry.getValue();
            return key + "=" + value;
        } else if (i == 2) {
            Map.Entry entry2 = (Map.Entry) obj;
            entry2.getClass();
            Object key2 = entry2.getKey();
            key2.getClass();
            String key3 = (String) key2;
            Object value2 = entry2.getValue();
            value2.getClass();
            ConnCounts counts2 = (ConnCounts) value2;
            boolean z = true;
            // The hashCode test is a quick precheck before equals. For tg with total 5, direct 2
            // and blocked 1, the result is tg tunnel=5 direct=2 v6=1; any other key leaves out the
            // v6 part.
            if (key3.hashCode() != 3699 || !key3.equals("tg")) {
                z = false;
            }
            return z ? key3 + " tunnel=" + counts2.total + " direct=" + counts2.direct + " v6=" + counts2.blocked : key3 + " tunnel=" + counts2.total + " direct=" + counts2.direct;
        } else if (i == 3) {
            return obj == null;
        } else {
            if (i == 4) {
                // Masking with 255 maps a signed byte to 0..255, so (byte) -1 becomes 255 and
                // prints as ff.
                int byteValue = ((Byte) obj).byteValue() & 255;
                app.welbelix.WelbelixUtils.checkRadix(16);
                String num = Integer.toString(byteValue, 16);
                num.getClass();
                CharSequence charSequence = num;
                // Single-digit values get a leading zero, so 10 gives a, padded to 0a, and every
                // byte yields exactly two characters.
                if (2 > num.length()) {
                    StringBuilder sbBuilder = new StringBuilder(2);
                    int length = 2 - num.length();
                    if (1 <= length) {
                        int i2 = 1;
                        while (true) {
                            sbBuilder.append('0');
                            if (i2 == length) {
                                break;
                            }
                            i2++;
                        }
                    }
                    sbBuilder.append(charSequence);
                    charSequence = sbBuilder;
                }
                return charSequence.toString();
            }
            // The function is posted rather than run, so invoke returns Unit before mark executes
            // on the handler's thread.
            final Function0 mark = (Function0) obj;
            mark.getClass();
            TunnelStateHolder.mainHandler.post(new ActionRunnable(mark, 0));
            return Unit.INSTANCE;
        }
    }
}
