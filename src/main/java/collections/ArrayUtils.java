package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** listOf(vararg). */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static List toList(Object[] items) {
        return CollectionsKt.listOf(items);
    }

    public static int sizeHint(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
