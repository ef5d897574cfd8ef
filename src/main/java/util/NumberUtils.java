package util;

import kotlin.ranges.RangesKt;

/** Number helpers (coerceIn, toLongOrNull). */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
