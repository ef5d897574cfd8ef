/*
 * Provides the fixed vocabulary of failure reasons and a helper that appends space-separated
 * key=value pairs onto a log line being built.
 */
package app.tunnel;

import java.util.Set;
import kotlin.collections.SetsKt;

public abstract class LogFields {
    /**
     * Eight reason tokens; setOf keeps insertion order when the set is iterated.
     */
    public static final Set<String> failureReasons = SetsKt.setOf(new String[]{"probe_fail", "tunnel_silent", "core_exit", "net_change", "manual", "wl_on", "wl_off", "unknown"});

    // Appends " key=value"; empty values and values containing a space are skipped.
    public static final void appendField(StringBuilder builder, String key, String value) {
        if (value.length() <= 0) return;
        if (v4.g_2.D(value, ' ', 0, 2) >= 0) return;
        builder.append(' ').append(key).append('=').append(value);
    }
}
