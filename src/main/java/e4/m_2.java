package e4;

/** kotlin.collections listOf under its shortened name. */
public final class m_2 {
    @SafeVarargs
    public static <T> java.util.List<T> M(T... elements) {
        return kotlin.collections.CollectionsKt.listOf(elements);
    }
}
