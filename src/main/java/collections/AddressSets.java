package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

/** kotlin.collections set union under the name the files call. */
public final class AddressSets {
    private AddressSets() {
    }

    /** set plus elements: a new set keeping the order of first appearance. */
    public static Set union(Set set, Iterable elements) {
        return SetsKt.plus(set, elements);
    }
}
