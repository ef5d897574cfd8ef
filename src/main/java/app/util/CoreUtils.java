package app.util;

import kotlin.ranges.RangesKt;

/**
 * Range helpers of kotlin.ranges; the base the sequence facade extends.
 */
public abstract class CoreUtils {
    /** value held within [min, max]. */
    public static long clampLong(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
