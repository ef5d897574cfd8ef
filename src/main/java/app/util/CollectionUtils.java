package app.util;

import java.util.List;

/** kotlin.collections joinToString / toList as NetworkMonitor spells them. */
public final class CollectionUtils {
    /** joinToString(separator, prefix, postfix, transform); mask marks the defaulted arguments. */
    public static String joinToString$default(Iterable items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, kotlin.jvm.functions.Function1 transform, int mask) {
        return e4.l_2.R(items, separator, prefix, postfix, transform, mask);
    }

    public static List toList(Iterable items) {
        return e4.l_2.W(items);
    }
}
