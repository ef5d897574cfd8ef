package e4;

/** kotlin.collections.EmptyList under its shortened name. */
public final class t_2 {
    public static final java.util.List b = kotlin.collections.CollectionsKt.emptyList();
}
