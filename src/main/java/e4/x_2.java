/*
 * Builds insertion-ordered maps from arrays of pairs and reads required entries through Kotlin's
 * map helpers.
 */
package e4;

import java.util.LinkedHashMap;
import java.util.Map;

/** kotlin.collections mapOf / getValue / mapCapacity under their shortened names. */
public final class x_2 {
    public static <K, V> Map<K, V> Z(d4.c_2... pairs) {
        // The map is presized through Y so that every pair fits; a later pair with an equal key
        // overwrites the value but keeps the first position.
        LinkedHashMap<K, V> map = new LinkedHashMap<>(Y(pairs.length));
        for (d4.c_2 pair : pairs) {
            @SuppressWarnings("unchecked") K key = (K) pair.b;
            @SuppressWarnings("unchecked") V value = (V) pair.c;
            map.put(key, value);
        }
        return map;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> Z(kotlin.Pair<? extends K, ? extends V>... pairs) {
        return kotlin.collections.MapsKt.mapOf(pairs);
    }

    public static <K, V> V X(Map<K, ? extends V> map, K key) {
        return kotlin.collections.MapsKt.getValue(map, key);
    }

    public static int Y(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
