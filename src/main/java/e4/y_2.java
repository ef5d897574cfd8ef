package e4;

/** kotlin.collections setOf / plus under their shortened names. */
public final class y_2 {
    @SafeVarargs
    public static <T> java.util.Set<T> y(T... elements) {
        return kotlin.collections.SetsKt.setOf(elements);
    }

    public static <T> java.util.Set<T> x(java.util.Set<? extends T> set, Iterable<? extends T> elements) {
        return kotlin.collections.SetsKt.plus(set, elements);
    }
}
