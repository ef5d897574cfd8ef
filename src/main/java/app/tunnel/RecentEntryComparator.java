/*
 * Comparator over integer indices that sorts them by how long ago RouteCache stored each index's
 * entry for one network key and one point in time.
 */
package app.tunnel;

import java.util.Comparator;

public final class RecentEntryComparator implements Comparator {
    public final String $networkKey;
    public final e4.a_2 $targets;
    public final long $timeMillis;

    public RecentEntryComparator(String networkKey, e4.a_2 targets, long timeMillis) {
        this.$networkKey = networkKey;
        this.$targets = targets;
        this.$timeMillis = timeMillis;
    }

    @Override
    public final int compare(Object first, Object second) {
        int secondIndex = ((Number) second).intValue();
        String networkKey = this.$networkKey;
        e4.a_2 targets = this.$targets;
        long timeMillis = this.$timeMillis;
        // Orders by fresh age, comparing the second entry against the first.
        Long secondAge = RouteCache.freshAgeMs(networkKey, targets, timeMillis, secondIndex);
        // A missing, future or expired entry counts as age 0, so it ties with a just-stored entry
        // and sorts after older fresh ones.
        Long secondValue = Long.valueOf(secondAge != null ? secondAge.longValue() : 0L);
        Long firstAge = RouteCache.freshAgeMs(networkKey, targets, timeMillis, ((Number) first).intValue());
        Long firstValue = Long.valueOf(firstAge != null ? firstAge.longValue() : 0L);
        // The reversed comparison puts larger ages first: with the first entry aged 100 ms and the
        // second 50 ms, 50 compareTo 100 is negative, so the first entry comes before the second.
        return secondValue == firstValue ? 0 : secondValue.compareTo(firstValue);
    }
}
