package app.util;

/** kotlin.Pair as NetworkMonitor and ProbeTask spell it; the same pair type as d4.c_2 (b first, c second). */
public final class KeyValuePair extends d4.c_2 {
    public KeyValuePair(Object first, Object second) {
        super(first, second);
    }
}
