package e4;

/** kotlin.collections.EmptySet under its shortened name. */
public final class v_2 {
    public static final java.util.Set b = kotlin.collections.SetsKt.emptySet();
}
