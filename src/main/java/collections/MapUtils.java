/*
 * Forwards to MapBuilder.mapOf, so ordering and duplicate-key handling are the same.
 */
package collections;

import java.util.Map;

import pair.KeyValue;

/** mapOf(vararg pairs). */
public final class MapUtils {
    private MapUtils() {
    }

    public static Map mapOf(KeyValue... pairs) {
        return MapBuilder.mapOf(pairs);
    }
}
