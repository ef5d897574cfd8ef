/*
 * Builds insertion-ordered maps from KeyValue pairs. mapOf sizes a LinkedHashMap with Kotlin's
 * mapCapacity and copies each pair in with put, so a repeated key keeps its first position but
 * takes the later value.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import pair.KeyValue;

/** mapOf(vararg pairs) (insertion-ordered, a later key wins), mapCapacity, putAll(pairs). */
public final class MapBuilder {
    private MapBuilder() {
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static void putAll(Map map, KeyValue[] pairs) {
        for (KeyValue pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }

    public static Map mapOf(KeyValue... pairs) {
        // mapCapacity leaves room for pairs.length entries under the default load factor; for
        // example, 3 pairs give 3 / 0.75 + 1 = 5.
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        putAll(map, pairs);
        return map;
    }

    public static Map of(KeyValue... pairs) {
        return mapOf(pairs);
    }
}
