package e4;

import java.util.Map;

/** Kotlin's EmptyMap under its shortened name: b is the shared empty read-only map. */
public final class u_2 {
    public static final Map b = kotlin.collections.MapsKt.emptyMap();

    private u_2() {
    }
}
