/*
 * Stores entries in two parallel arrays in insertion order and finds them by a linear equality
 * search. addKey only claims a slot, so the caller writes valuesArray at the returned index.
 * Removal shifts later entries down to keep the order. EMPTY rejects every mutating method through
 * checkMutable.
 */
package map.views;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * The insertion-ordered map behind the views here (kotlin.collections.builders.MapBuilder):
 * keys and values in parallel arrays, length entries in use.
 */
public final class NodeRef {
    /** Read-only empty map. */
    public static final NodeRef EMPTY = new NodeRef(true);

    public Object[] keysArray = new Object[8];
    public Object[] valuesArray = new Object[8];
    public int length;
    private final boolean readOnly;

    public NodeRef() {
        this(false);
    }

    private NodeRef(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException();
    }

    /** Index of the new key, or -(index + 1) when the key is already there. */
    public int addKey(Object key) {
        checkMutable();
        int index = indexOfKey(key);
        // An existing key comes back negative to set it apart from a new slot; a key at index 0
        // gives -1, and -(r + 1) recovers the index.
        if (index >= 0) return -(index + 1);
        // Both arrays double together when full, so the ninth key grows them from 8 to 16.
        if (length == keysArray.length) {
            keysArray = Arrays.copyOf(keysArray, length * 2);
            valuesArray = Arrays.copyOf(valuesArray, length * 2);
        }
        keysArray[length] = key;
        return length++;
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < length; i++) if (Objects.equals(keysArray[i], key)) return i;
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < length; i++) if (Objects.equals(valuesArray[i], value)) return i;
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public boolean containsAllEntries(Collection entries) {
        for (Object item : entries) {
            // A non-entry element, a missing key or a differing value fails the check; an empty
            // collection passes.
            if (!(item instanceof Map.Entry)) return false;
            Map.Entry entry = (Map.Entry) item;
            int index = indexOfKey(entry.getKey());
            if (index < 0 || !Objects.equals(valuesArray[index], entry.getValue())) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void removeAt(int index) {
        checkMutable();
        // Moves length - index - 1 entries down one place; with length 5 and index 1, entries 2 to
        // 4 move to 1 to 3.
        System.arraycopy(keysArray, index + 1, keysArray, index, length - index - 1);
        System.arraycopy(valuesArray, index + 1, valuesArray, index, length - index - 1);
        length--;
        // Clearing the old last slot drops its references to the key and value.
        keysArray[length] = null;
        valuesArray[length] = null;
    }

    public void clear() {
        checkMutable();
        Arrays.fill(keysArray, 0, length, null);
        Arrays.fill(valuesArray, 0, length, null);
        length = 0;
    }
}
