package sets;

import java.util.Set;

import kotlin.collections.SetsKt;

/** kotlin.collections setOf(element) under the name the files call. */
public final class Singletons {
    private Singletons() {
    }

    public static Set of(Object element) {
        return SetsKt.setOf(element);
    }
}
