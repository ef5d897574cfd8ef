package app.tunnel;

import java.util.HashMap;

public final class RouteCache {

    public static final RouteCache INSTANCE = new RouteCache();
    /**
     * Shared map from "networkKey|tag" to the stored time in milliseconds.
     */
    public static final HashMap entries = new HashMap();

    /**
     * Example: key("wifi", "node1") gives "wifi|node1".
     */
    public static String key(String networkKey, String tag) {
        return networkKey + "|" + tag;
    }

    // Age of the stored timestamp, or null when missing, in the future or ten minutes old or more.
    public static final Long freshAgeMs(String networkKey, e4.a_2 targets, long timeMillis, int index) {
        Long storedAt = (Long) entries.get(key(networkKey, (String) targets.invoke(index)));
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

    public final synchronized void put(long timeMillis, String networkKey, String tag) {
        entries.put(key(networkKey, tag), Long.valueOf(timeMillis));
    }
}
