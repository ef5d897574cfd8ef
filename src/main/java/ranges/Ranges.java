package ranges;

/** kotlin.ranges coerceIn under the name the files use. */
public final class Ranges {
    public static int clamp(int value, int minimum, int maximum) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimum, maximum);
    }
}
