/*
 * Thin forwarders to kotlin.collections: first element or null, a capacity hint that falls back to
 * 10 for non-collections, and joinToString with null affixes turned into empty strings.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections helpers under the names the files call. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static int sizeHint(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    /** joinToString$default: a null prefix/postfix is the default "", no limit. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            kotlin.jvm.functions.Function1 transform, int mask) {
        // A limit of -1 means no truncation, so the "..." marker never appears; mask is not read,
        // since the defaults it would mark are passed directly.
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix,
                -1, "...", transform);
    }

    public static String join(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            kotlin.jvm.functions.Function1 transform, int mask) {
        // Alias of joinToString with the same arguments and result.
        return joinToString(items, separator, prefix, postfix, transform, mask);
    }
}
