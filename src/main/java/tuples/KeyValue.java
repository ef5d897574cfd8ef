package tuples;

/** kotlin.Pair under this name; see pair.KeyValue. */
public final class KeyValue<A, B> extends pair.KeyValue<A, B> {
    public KeyValue(A first, B second) {
        super(first, second);
    }
}
