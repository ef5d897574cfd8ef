/*
 * Forwards short static names to the Kotlin standard collection functions, so Java callers get
 * Kotlin's behaviour; the results are new lists or sets, and no state is held here.
 */
package e4;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** kotlin.collections helpers under their shortened names. */
public final class l_2 {
    /**
     * Both O overloads throw NoSuchElementException when the list or iterable is empty.
     */
    public static <T> T O(List<? extends T> list) {
        return kotlin.collections.CollectionsKt.first(list);
    }

    public static <T> T O(Iterable<? extends T> iterable) {
        return kotlin.collections.CollectionsKt.first(iterable);
    }

    /** joinToString(separator, prefix, postfix, transform); the mask marks the defaulted arguments. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String R(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, kotlin.jvm.functions.Function1 transform, int mask) {
        // Each mask bit restores a default: 1 the separator ", ", 2 an empty prefix, 4 an empty
        // postfix, 32 no transform. A null separator, prefix or postfix also falls back, and the
        // limit of -1 means nothing is truncated. With mask 6 and separator "|", [a, b] joins as
        // a|b.
        return kotlin.collections.CollectionsKt.joinToString(iterable,
                (mask & 1) != 0 || separator == null ? ", " : separator,
                (mask & 2) != 0 || prefix == null ? "" : prefix,
                (mask & 4) != 0 || postfix == null ? "" : postfix,
                -1, "...", (mask & 32) != 0 ? null : transform);
    }

    public static <T> List<T> S(Collection<? extends T> first, Iterable<? extends T> second) {
        return kotlin.collections.CollectionsKt.plus(first, second);
    }

    public static <T> List<T> U(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return kotlin.collections.CollectionsKt.sortedWith(iterable, comparator);
    }

    public static <T> List<T> W(Iterable<? extends T> iterable) {
        return kotlin.collections.CollectionsKt.toList(iterable);
    }

    public static <T> Set<T> X(Iterable<? extends T> iterable) {
        return kotlin.collections.CollectionsKt.toSet(iterable);
    }
}
