/*
 * Walks the map's arrays by index. After remove() it steps back to the removed slot, because
 * removeAt shifts later entries down one place.
 */
package map.views;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates a NodeRef: kind 0 entries, 1 keys, 2 values; remove() goes through to the map. */
public final class HashIterator implements Iterator<Object> {
    private final NodeRef map;
    private final int kind;
    private int index;
    private int lastIndex = -1;

    public HashIterator(NodeRef map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.length;
    }

    @Override
    public Object next() {
        if (index >= map.length) throw new NoSuchElementException();
        lastIndex = index++;
        switch (kind) {
            case 0:
                // Entries are immutable snapshots, so setValue on them throws.
                return new AbstractMap.SimpleImmutableEntry<>(map.keysArray[lastIndex], map.valuesArray[lastIndex]);
            case 1:
                return map.keysArray[lastIndex];
            default:
                return map.valuesArray[lastIndex];
        }
    }

    @Override
    public void remove() {
        // remove() is allowed once per next(). After next() has returned index 2, removal moves
        // index 3 into slot 2, and the following call returns that entry.
        if (lastIndex < 0) throw new IllegalStateException();
        map.removeAt(lastIndex);
        index = lastIndex;
        lastIndex = -1;
    }
}
