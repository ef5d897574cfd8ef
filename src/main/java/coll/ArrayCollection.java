package coll;

import java.util.AbstractList;

/** Kotlin's ArrayAsCollection: a read-only list view of an array (kind is the merged-class tag). */
public final class ArrayCollection extends AbstractList<Object> {
    public final int kind;
    public final Object[] values;

    public ArrayCollection(int kind, Object[] values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
