package coll;

import java.util.Map;

/** Kotlin's mapOf under the name the fragments use. */
public final class MapFactory {
    private MapFactory() {
    }

    public static Map mapOf(kotlin.Pair[] pairs) {
        return kotlin.collections.MapsKt.mapOf(pairs);
    }
}
