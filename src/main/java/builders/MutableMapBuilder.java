/*
 * A LinkedHashMap whose put refuses every write once readOnly is set, and keeps a size copy in
 * step after each put.
 */
package builders;

import java.util.LinkedHashMap;

/** Kotlin's MapBuilder (buildMap's builder) as the fragments call it: read-only once built. */
public class MutableMapBuilder extends LinkedHashMap<Object, Object> {
    public static final MutableMapBuilder EMPTY = new MutableMapBuilder();
    public boolean readOnly;
    public int size;

    static {
        // EMPTY is sealed in the static block, so any put on the shared empty instance throws.
        EMPTY.readOnly = true;
    }

    public void checkMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Object put(Object key, Object value) {
        checkMutable();
        Object old = super.put(key, value);
        // Refreshed after the write, so size already counts a newly added key.
        size = super.size();
        return old;
    }
}
