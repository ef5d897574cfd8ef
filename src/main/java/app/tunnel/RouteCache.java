package app.tunnel;

import java.util.HashMap;

public final class RouteCache {

    public static final RouteCache INSTANCE = new RouteCache();
    /**
     * Shared map from "configHash|tag" to the stored time in milliseconds.
     */
    public static final HashMap entries = new HashMap();

    /**
     * Example: key("ab12", "node1") gives "ab12|node1".
     */
    public static String key(String configHash, String tag) {
        return configHash + "|" + tag;
    }

    // Age of the stored timestamp, or null when missing, in the future or ten minutes old or more.
    public static final Long freshAgeMs(String configHash, e4.a_2 targets, long timeMillis, int index) {
        Long storedAt = (Long) entries.get(key(configHash, (String) targets.invoke(index)));
        if (storedAt == null) {
            return null;
        }
        // Stored at 1000 and now 5000 gives 4000. Now 601000 gives 600000, which is already null.
        long ageMs = timeMillis - storedAt.longValue();
        if (0 <= ageMs && ageMs < 600000) {
            return Long.valueOf(ageMs);
        }
        return null;
    }

    public final synchronized void put(long timeMillis, String configHash, String tag) {
        HashMap map = entries;
        map.put(key(configHash, tag), Long.valueOf(timeMillis));
    }
}
