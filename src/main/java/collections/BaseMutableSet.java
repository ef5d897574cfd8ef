package collections;

/** kotlin.collections.AbstractMutableSet as the map views extend it (size through getSize()). */
public abstract class BaseMutableSet extends kotlin.collections.AbstractMutableSet<Object> {
    protected BaseMutableSet(int unused) {
        super();
    }
}
