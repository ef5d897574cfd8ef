package app.util;

/** kotlin collectionSizeOrDefault(10) as NetworkMonitor spells it: a capacity hint. */
public final class ArrayUtils {
    public static int sizeOf(Iterable items) {
        return items instanceof java.util.Collection ? ((java.util.Collection) items).size() : 10;
    }
}
