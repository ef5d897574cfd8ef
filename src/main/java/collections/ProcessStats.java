package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** listOf(vararg). */
public final class ProcessStats {
    private ProcessStats() {
    }

    public static List toList(Object[] items) {
        return CollectionsKt.listOf(items);
    }

    public static List listOf(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
