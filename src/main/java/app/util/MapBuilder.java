package app.util;

import java.util.Map;

/** kotlin mapOf(pairs) as NetworkMonitor spells it (insertion-ordered; a later key wins). */
public final class MapBuilder {
    public static Map mapOf(d4.c_2... pairs) {
        return e4.x_2.Z(pairs);
    }
}
