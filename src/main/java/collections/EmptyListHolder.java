package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin's empty list. */
public final class EmptyListHolder {
    public static final List EMPTY = CollectionsKt.emptyList();

    private EmptyListHolder() {
    }
}
